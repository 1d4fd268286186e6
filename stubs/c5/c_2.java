// Stand-in for the image loader's display options and their builder (c5.c_2, c5.c_2.b_2): hands on to Universal Image Loader's DisplayImageOptions.
package c5;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class b_2 {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // displayer
        public b_2 z(BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        // cacheInMemory
        public b_2 w(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        // build
        public c_2 u() {
            return new c_2(builder.build());
        }
    }
}
