// Stand-in for the image loader (c5.d_2): hands on to Universal Image Loader's ImageLoader, set up with its defaults on first use.
package c5;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class d_2 {
    private static final d_2 instance = new d_2();

    // getInstance
    public static d_2 g() {
        return instance;
    }

    // displayImage(url, view)
    public void c(String url, ImageView imageView) {
        loader(imageView).displayImage(url, imageView);
    }

    // displayImage(url, view, options)
    public void d(String url, ImageView imageView, c_2 options) {
        loader(imageView).displayImage(url, imageView, options.options);
    }

    private static ImageLoader loader(ImageView imageView) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(imageView.getContext().getApplicationContext()));
        }
        return loader;
    }
}
