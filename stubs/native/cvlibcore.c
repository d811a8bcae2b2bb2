/* Stand-in for the native library libcvlibcore.so, which cannot be had here.
   It only has to load: nothing the SDK reaches calls into it. */
