x: int = 1
x = "one"
print(x + True)
