  lw a0, 0(sp)                              # The argument
  beqz a0, error.Arg                        # None
  lw t0, 0(a0)                              # Type tag
  li t1, 3
  beq t0, t1, len.ok                        # str
  li t1, -1
  bne t0, t1, error.Arg                     # Not a list
len.ok:
  lw a0, @.__len__(a0)                      # __len__
  jr ra
