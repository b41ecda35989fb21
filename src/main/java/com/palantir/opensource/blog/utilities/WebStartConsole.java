package com.palantir.opensource.blog.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

/**
 * An in browser java console able to be launched by webstart
 *
 */

public class WebStartConsole extends JTextPane {

    private static final Logger logger = Logger.getLogger(WebStartConsole.class);

   /**
    * Open up a console for the webstart app
    * @return the console instance
    */
    public static WebStartConsole openConsole() {
        // Uses the default size of 26 rows by 120 columns.
        return openConsole(26,120);
    }

    /**
     * Open up a console for the webstart app
     *
     * @param rows the number of rows wide for the console (approx 14-26 good max)
     * @param cols the number of columns wide for the console (approx 80-120 good max)
     * @return the console
     */
    public static WebStartConsole openConsole(int rows, int cols) {

        WebStartConsole console = new WebStartConsole();
        Font stdFont = getConsoleFont();
        FontMetrics fm = console.getFontMetrics(stdFont);
        // The size comes from font metrics rather than pixels. For example, if 'x' is 7 pixels
        // wide and a line is 14 pixels high, 120 columns by 26 rows gives 840 by 364 pixels.
        console.setPreferredSize(new Dimension(fm.charWidth('x') * cols,
                fm.getHeight() * rows));

        JScrollPane consoleScrollPane = new JScrollPane(console,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        consoleScrollPane.setBorder(null);
        consoleScrollPane.setViewportBorder(null);

        JLabel logoLabel = new JLabel();
        Image logo = getLogo();
        // getLogo returns null when the image is missing or unreadable, and then the label is
        // shown without an icon.
        if (null != logo) {
            logoLabel.setIcon(new ImageIcon(logo));
        }
        logoLabel.setBackground(Color.WHITE);
        logoLabel.setBorder(new CompoundBorder(new MatteBorder(2, 0, 0, 0, Color.DARK_GRAY),
                new EmptyBorder(5, 5, 5, 5)));

        JFrame frame = new JFrame("Example webstart console");
        Container c = frame.getContentPane();
        c.setLayout(new BorderLayout());
        c.add(consoleScrollPane, BorderLayout.CENTER);
        c.add(logoLabel, BorderLayout.SOUTH);

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.validate();

        // This runs after validate so the preferred size includes the console's computed size plus
        // the logo strip.
        frame.setSize(frame.getPreferredSize());
        frame.setVisible(true);

        try {
            // The frame is already visible at this point. If the check fails, the console stays
            // open but System.out and System.err are left unchanged, and callers must write to
            // getStdOut or getStdErr themselves.
            AccessController.checkPermission(new RuntimePermission("setIO"));

            System.setOut(console.getStdOut());
            System.setErr(console.getStdErr());
        } catch (AccessControlException e) {
            // we don't have permission to re-wire io (not launched via
            // webstart most likely), so System.out and System.err stay as they are
        }

        return console;
    }

    /**
     * Get the logo image (a gif)
     * @return Image the image
     */
    private static Image getLogo() {
        // The name has no leading slash, so it is resolved relative to this class's package.
        URL imageUrl = WebStartConsole.class.getResource("palantir.gif");

        if (null == imageUrl) {
            return null;
        }
        try {
            return ImageIO.read(imageUrl);
        } catch (IOException e) {
            // A read failure is logged, not thrown, and callers get null.
            logger.error("Could not find image.", e);
        }
        return null;
    }

    /**
     * Get the smaller icon,
     * (nb: currently unused)
     * @return Image the smaller icon
     */
    private static Image getSmallLogo() {
        URL imageUrl = WebStartConsole.class.getResource("pticon.png");

        if (null == imageUrl) {
            return null;
        }
        try {
            return ImageIO.read(imageUrl);
        } catch (IOException e) {
            logger.error("Could not find small image.", e);
        }
        return null;
    }

    /**
     * 11 point monospaced font
     * @return Font the standard console font
     */
    private static Font getConsoleFont() {
        return new Font("monospaced", Font.PLAIN, 11);
    }

    public WebStartConsole() {
        // initUi is final because it is called from the constructor, and an override would run
        // before a subclass's own fields are set.
        initUi();
    }

    protected final void initUi() {
        setEditable(false);
        setForeground(Color.WHITE);
        setBackground(Color.BLACK);
        setSelectedTextColor(Color.BLACK);
        setSelectionColor(Color.WHITE);
    }

    /**
     * Get a standard output stream representative of the console
     * @return PrintStream the output stream
     */
    public PrintStream getStdOut() {
        // Each call builds a new stream with its own attributes. Output is white in the plain 11
        // point font.
        return (createAppender(getConsoleFont(), Color.WHITE));
    }

    /**
     * Get a standard error stream representative of the console
     * @return PrintStream the error stream
     */
    public PrintStream getStdErr() {
        // Error output uses the same font in bold red, so it stands out from standard output.
        return (createAppender(getConsoleFont().deriveFont(Font.BOLD),
                Color.RED));
    }

    /**
     * Get a printstream with the given attributes printed
     * to the console
     * @param font Font the font to print with
     * @param color Color the color to print
     * @return PrintStream a stream that can be printed to that
     *               will render to the javax console
     */
    public PrintStream getPrintStream(Font font, Color color) {
        return (createAppender(font, color));
    }

    protected PrintStream createAppender(Font font, Color color) {
        // The font and colour are copied into this attribute set once. Later changes to the Font
        // or Color passed in do not affect the stream.
        final MutableAttributeSet attribs = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attribs, font.getFamily());
        StyleConstants.setFontSize(attribs, font.getSize());
        StyleConstants.setBold(attribs, font.isBold());
        StyleConstants.setItalic(attribs, font.isItalic());
        StyleConstants.setForeground(attribs, color);

        OutputStream textOut = new OutputStream() {
            // Each byte becomes the char with the same code, from 0 to 255, without any charset
            // decoding.
            public void write(int b) {
                Document doc = getDocument();
                try {
                    // Text is always inserted at the current end of the document, so output
                    // appends in write order.
                    doc.insertString(doc.getLength(),
                            new String(new char[]{(char) b}),
                            attribs);
                } catch (BadLocationException e) {
                    // A failed insert is logged and the text is dropped. The stream never throws
                    // to the writer.
                    logger.error("Console problems.", e);
                }
            }

            public void write(byte bs[], int offset, int length) {
                Document doc = getDocument();
                try {
                    // This decodes the byte range with the platform default charset.
                    doc.insertString(doc.getLength(),
                            new String(bs, offset, length),
                            attribs);
                } catch (BadLocationException e) {
                    logger.error("Console problems.", e);
                }
            }
        };
        PrintStream out = new PrintStream(textOut);

        return (out);
    }

    public static void main(String in[]) {
        // If setIO is denied, the two lines below go to the original streams instead of the
        // console.
        openConsole();

        System.out.println(
            "this is a loooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooong line");
        System.err.println("oops!");
    }
}
