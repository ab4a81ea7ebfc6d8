  mv t0, a0                                 # Prototype
  slli t1, a1, 2                            # Object size in bytes
  add t2, gp, t1                            # Heap top after the object
  bgeu s11, t2, alloc2.fits
  li t3, 65536                              # Grow the heap by the object plus 64 KiB
  add t3, t3, t1
  mv t4, a1
  mv a1, t3
  li a0, 9                                  # sbrk
  ecall
  mv gp, a0                                 # The object goes at the start of the new block
  add s11, a0, t3
  mv a1, t4
  add t2, gp, t1
alloc2.fits:
  mv a0, gp
  mv gp, t2
  lw t3, 0(t0)                              # Type tag
  sw t3, 0(a0)
  sw a1, @.__obj_size__(a0)                 # Size in words
  lw t3, 8(t0)                              # Dispatch table
  sw t3, 8(a0)                              # The rest of a new block is zero
  jr ra
