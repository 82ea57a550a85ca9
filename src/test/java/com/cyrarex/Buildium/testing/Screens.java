/*
 * Renders a view tree to a PNG under target/screens and collects the texts of the visible text
 * views in it. capture gives a window that was never laid out a 480×800 layout. draw then paints
 * the laid-out root into an ARGB bitmap and writes it out. texts walks the tree depth-first in
 * child order.
 */
package com.cyrarex.Buildium.testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Draws a screen into target/screens/NAME.png (the test class needs native graphics) and reads its texts. */
public final class Screens {
    private Screens() {
    }

    public static File capture(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // 480×800 is used only when the decor view has no size, as when the window was never laid
        // out.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // A root that is already laid out keeps its real size and layout.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        return draw(root, name);
    }

    /** Draws a laid-out view into target/screens/NAME.png. */
    static File draw(View root, String name) {
        // Bitmap.createBitmap rejects a zero width or height, so the root must have been laid out
        // first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use; a write failure becomes an AssertionError
        // that fails the test.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so only shown strings appear in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
