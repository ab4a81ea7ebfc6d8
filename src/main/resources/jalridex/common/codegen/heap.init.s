  li a0, 9                                  # sbrk: a0 = start of the heap
  li a1, 65536
  ecall
  add a1, a0, a1                            # a1 = end of the heap
  jr ra
