  mv a0, zero                               # Return None
  jr ra
