  mv t0, a0                                 # Exit code
  li a0, 4                                  # Print the message at a1
  ecall
  li a0, 11                                 # Print a newline
  li a1, 10
  ecall
  li a0, 17                                 # Exit with the code
  mv a1, t0
  ecall
