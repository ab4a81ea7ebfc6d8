  la a0, $str$prototype
  li a1, 261                                # Room for 1024 bytes and the NUL
  mv t6, ra
  jal alloc2
  mv ra, t6
  mv t5, a0                                 # The new str
  addi a1, a0, @.__str__                    # Read into __str__
  li a2, 1024
  li a0, 8                                  # Read a line; a0 = its length
  ecall
  sw a0, @.__len__(t5)                      # __len__
  addi t0, a0, 4                            # Size = 4 + (len + 4) / 4 words
  srli t0, t0, 2
  addi t0, t0, 4
  sw t0, @.__obj_size__(t5)
  mv a0, t5
  jr ra
