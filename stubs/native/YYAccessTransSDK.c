/*
 * Stand-in for the native access transport library YYAccessTransSDK (see README.md). The Java code
 * only loads it and declares no native method of its own, so the stand-in is empty: the plain TCP
 * connection of the stand-in lives in yyservicesdk.c.
 */
