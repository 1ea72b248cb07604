// Stand-in for the phone's PDF renderer, android.graphics.pdf.PdfRenderer and its Page, which the
// host (Robolectric) lacks: there the real constructor fails, so a PDF has no pages. This Robolectric
// shadow, registered for every test in src/test/resources/robolectric.properties, hands the work to
// PDFBox and keeps only the members the app calls: the page count, each page's size in points, and
// render(bitmap, null, null, mode), which draws the page over the bitmap scaled to the whole
// bitmap, as the phone does.
package jp.zalroto.kawamura.imemsheet.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class HostPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;

    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // PDFBox reads the whole file here, so the descriptor may be closed before the renderer,
        // as the app does. The stream is not closed: that would close the caller's descriptor.
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Page is an inner class with a private constructor; HostPage's constructor runs instead.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class HostPage {

        private PDDocument document;
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            HostPdfRenderer shadow = Shadow.extract(renderer);
            this.document = shadow.document;
            this.index = index;
            // The size in points of the page as shown, so a page turned by 90 degrees swaps sides.
            PDPage page = document.getPage(index);
            boolean turned = page.getRotation() % 180 != 0;
            width = (int) (turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
            height = (int) (turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int w = destination.getWidth();
            int h = destination.getHeight();
            try {
                // The page comes on a transparent background, so what the bitmap already holds
                // (the app fills it white) shows where the page draws nothing.
                BufferedImage page = new PDFRenderer(document)
                        .renderImage(index, (float) w / width, ImageType.ARGB);
                int[] pixels = new int[w * h];
                destination.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                canvas.setRGB(0, 0, w, h, pixels, 0, w);
                Graphics2D g = canvas.createGraphics();
                g.drawImage(page, 0, 0, w, h, null);
                g.dispose();
                canvas.getRGB(0, 0, w, h, pixels, 0, w);
                destination.setPixels(pixels, 0, w, 0, 0, w, h);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected void close() {
            // The document belongs to the renderer and is closed with it.
        }
    }
}
