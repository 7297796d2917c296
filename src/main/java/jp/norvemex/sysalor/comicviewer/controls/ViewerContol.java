/*
 * Declares an empty class with no members.
 */
package jp.norvemex.sysalor.comicviewer.controls;

public class ViewerContol {
}
