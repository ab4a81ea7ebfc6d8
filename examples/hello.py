class Greeter(object):
    name: str = "world"

    def greet(self: "Greeter", times: int) -> str:
        text: str = ""
        while times > 0:
            text = text + "hello " + self.name + "! "
            times = times - 1
        return text

g: Greeter = None
squares: [int] = None
i: int = 0
g = Greeter()
print(g.greet(2))
squares = [1, 4, 9]
for i in squares:
    print(i * 10 // 3)
print(len(squares) == 3)
