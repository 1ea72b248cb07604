package jp.zalroto.kawamura.imemsheet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

/**
 * The tests' PDF, written with PDFBox: 12 A4 pages, each with a black and a red bar, and an
 * outline of "Chapter 1" (page 1) with the sub-entries "Section 1.1" (page 3) and "Section 1.2"
 * (page 6).
 */
public class SamplePdf {
    public static File write(File file) throws IOException {
        return write(file, 12);
    }

    /** Its first pages; the outline is left out when they are fewer than 6. */
    public static File write(File file, int pages) throws IOException {
        PDDocument doc = new PDDocument();
        for (int i = 0; i < pages; i++) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.setNonStrokingColor(Color.BLACK);
            content.addRect(60, 700, 400, 40);
            content.fill();
            content.setNonStrokingColor(Color.RED);
            content.addRect(60, 600, 400, 40);
            content.fill();
            content.close();
        }
        if (pages >= 6) {
            PDOutlineItem chapter = item(doc, "Chapter 1", 0);
            chapter.addLast(item(doc, "Section 1.1", 2));
            chapter.addLast(item(doc, "Section 1.2", 5));
            PDDocumentOutline outline = new PDDocumentOutline();
            outline.addLast(chapter);
            doc.getDocumentCatalog().setDocumentOutline(outline);
        }
        doc.save(file);
        doc.close();
        return file;
    }

    private static PDOutlineItem item(PDDocument doc, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(doc.getPage(page));
        return item;
    }
}
