/*
 * Stand-in for libchilkat, the native library FPTApplication loads at start. No Java code of the
 * app calls into it, so the stand-in is empty: it only lets System.loadLibrary("chilkat") succeed
 * as it does on a device. The build compiles it to target/native/libchilkat.so.
 */
int chilkat_stand_in;
