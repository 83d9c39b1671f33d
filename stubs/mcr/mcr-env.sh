# Stand-in for the MATLAB Compiler Runtime's environment script: the stand-in programs need no runtime.
export MCR_STANDIN=1
