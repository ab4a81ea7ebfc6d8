  lw a1, 0(sp)                              # The argument, boxed
  beqz a1, error.Arg                        # None
  lw t0, 0(a1)                              # Type tag
  li t1, 1
  beq t0, t1, print.int
  li t1, 2
  beq t0, t1, print.bool
  li t1, 3
  bne t0, t1, error.Arg
  addi a1, a1, @.__str__                    # __str__
print.text:
  li a0, 4                                  # Print the string at a1
  ecall
print.newline:
  li a0, 11                                 # Print a newline
  li a1, 10
  ecall
  mv a0, zero                               # Return None
  jr ra
print.int:
  lw a1, @.__int__(a1)                      # __int__
  li a0, 1                                  # Print the int
  ecall
  j print.newline
print.bool:
  lw t0, @.__bool__(a1)                     # __bool__
  la a1, print.False
  beqz t0, print.text
  la a1, print.True
  j print.text
  .data
print.True:
  .string "True"
print.False:
  .string "False"
  .align 2
  .text
