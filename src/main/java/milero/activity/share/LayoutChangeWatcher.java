package milero.activity.share;

import android.view.ViewTreeObserver;

/**
 * Listens for global layout changes of a view tree.
 */
abstract class LayoutChangeWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

}
