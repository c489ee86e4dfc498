/*
 * Receives rotation steps in degrees from CellGestureDetector.
 */
package renlenex.photocollage.multicollage.instamag.photoframe.collibs;

/**
 * Told of a two-finger rotation.
 */
interface CellGestureListener {
   void onRotate(float degrees);
}
