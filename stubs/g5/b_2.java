// Stand-in for the image loader's rounded displayer (g5.b_2): hands on to Universal Image Loader's RoundedBitmapDisplayer.
package g5;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class b_2 extends RoundedBitmapDisplayer {

    public b_2(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
