/*
 * Receives scroll changes from the observable vertical and horizontal scroll views, each with the
 * new and previous x and y offsets.
 */
package app.ui.scroll;

import com.welvavex.urbanforestry.views.ObservableHorizontalScrollView;
import com.welvavex.urbanforestry.views.ObservableScrollView;

public interface ScrollListener {
    void  onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
    void  onHorizontalScrollChanged(ObservableHorizontalScrollView view,int  x,int y,int oldX,int oldY);
}
