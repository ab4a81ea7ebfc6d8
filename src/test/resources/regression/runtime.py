x: [int] = None
x = [1, 2]
print(x[0] // 1)
print(x[2])
