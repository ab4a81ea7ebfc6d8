name: str = ""
name = input()
print("Hello, " + name)
print(len(name))
