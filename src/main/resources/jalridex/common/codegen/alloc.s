  lw a1, @.__obj_size__(a0)                 # Size of the prototype in words
  mv t5, ra                                 # alloc2 keeps t5
  jal alloc2                                # New object with the prototype's header; t0 = prototype
  mv ra, t5
  slli a1, a1, 2                            # Object size in bytes
  li t1, 12                                 # Copy the attributes after the header
alloc.next:
  bge t1, a1, alloc.done
  add t2, t0, t1
  lw t2, 0(t2)
  add t3, a0, t1
  sw t2, 0(t3)
  addi t1, t1, 4
  j alloc.next
alloc.done:
  jr ra
