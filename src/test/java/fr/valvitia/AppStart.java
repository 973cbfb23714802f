/*
 * Runs the whole start sequence headlessly: the server is started and the launcher opened past its
 * splash, then the window's root view is drawn into a bitmap that is written as a PNG. The same
 * root is then walked to print each shown text field, so the picture and the printed lines
 * describe the same screen.
 */
package fr.valvitia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import fr.valvitia.activities.SFHomeActivity;

/**
 * The start command (see README): the stand-in server, then the app from its launcher; after the
 * splash it saves a screenshot to target/start-screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        SFHomeActivity home = TestSupport.launch();
        View root = home.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size after setup, and the class's NATIVE
        // graphics mode is what lets draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so returning here skips
        // a hidden subtree with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // A field with no text prints its hint in parentheses instead, so empty inputs still
            // appear; a null hint prints as "(null)".
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "(" + textView.getHint() + ")";
            System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child index order, so the lines come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
