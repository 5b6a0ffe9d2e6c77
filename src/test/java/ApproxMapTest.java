/*
 * Starts the ApproxMap application before each test and drives its windows the way a user would:
 * it clicks buttons, fills fields, answers file choosers and reads message dialogs. Every step
 * runs on the Swing event thread, and the helpers wait until the queue has drained before they
 * inspect windows. Buttons that open modal dialogs are clicked asynchronously and the dialog is
 * then polled for, so the test thread never blocks. A small JPEG with a hand-built Exif block
 * supplies known GPS data for the camera-picture paths and for the parser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Drives ApproxMap through its own buttons, from ApproxMap.main, under a display (xvfb-run). */
public class ApproxMapTest {

    /**
     * Holds the pictures, saved images and city lists each test writes; it is emptied after every
     * test.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();
    @Rule
    public Timeout m_timeout = Timeout.seconds(30); // a modal dialog where none belongs blocks a click
    /**
     * The main window found after startup; field() searches only this window.
     */
    private JFrame m_main;

    @Before
    public void start() throws Exception {
        // frame() first flushes the event queue, so a window that main builds through that queue
        // is showing before the title lookup.
        ApproxMap.main(new String[0]);
        m_main = frame("ApproxMap");
    }

    @After
    public void close() throws Exception {
        // Disposing every window between tests matters because frame() matches by title prefix,
        // and a leftover map window could otherwise be returned.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    public void mainWindowHasItsControls() {
        for (String text : new String[] {"U.S. Map", "World Map", "Show Map", "Find It", "Show Map of Camera Pic",
                "Edit City/Landmark", "About..."}) {
            assertNotNull(text, find(m_main, AbstractButton.class, text));
        }
        // World Map is expected to be the default map choice.
        assertTrue(find(m_main, AbstractButton.class, "World Map").isSelected());
        // Fields are located by their current text, so these three are the default latitude,
        // longitude and city.
        assertNotNull(field("33.66"));
        assertNotNull(field("-117.8"));
        assertNotNull(field("Los Angeles"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        assertEquals("ApproxMap Ver.1.1.0\n(C) 2011 Sample Works", message(m_main, "About..."));
    }

    @Test
    public void showMapPinsTheCoordinateAndTheCitiesInView() throws Exception {
        click(m_main, "Show Map");
        JFrame map = frame("Map - 33.66, -117.8");
        DrawingPanel panel = find(map, DrawingPanel.class, null);
        assertEquals(1440, panel.img.getWidth());
        assertEquals(248, panel.m_pins.get(0).m_pt.x);
        assertEquals(225, panel.m_pins.get(0).m_pt.y);
        assertEquals("1: 33.66, -117.8", panel.m_pins.get(0).m_checkbox.getText());
        assertEquals("2: Los Angeles", panel.m_pins.get(1).m_checkbox.getText());
        assertTrue(panel.m_pins.get(1).m_checkbox.isSelected());
        assertNotNull(checkBox(map, ": Vancouver, Canada"));
        assertNull("Tokyo is out of view", checkBox(map, ": Tokyo, Japan"));

        // A second Show Map is expected to replace the first map window rather than add another
        // one, hence the isShowing check on the old frame.
        click(m_main, "U.S. Map");
        click(m_main, "Show Map");
        panel = find(frame("Map - 33.66, -117.8"), DrawingPanel.class, null);
        assertEquals(1180, panel.img.getWidth());
        assertFalse(map.isShowing());
    }

    @Test
    public void locationOutOfMapIsReported() throws Exception {
        // The U.S. map rejects the Tokyo coordinates, and the world map rejects latitude 95. In
        // neither case is a map window left open.
        click(m_main, "U.S. Map");
        field("33.66").setText("35.68");
        field("-117.8").setText("139.69");
        assertEquals("The location is out of map... try world map...", message(m_main, "Show Map"));
        click(m_main, "World Map");
        field("35.68").setText("95");
        assertEquals("The location is out of map... try world map...", message(m_main, "Show Map"));
        assertNull(frame("Map"));
    }

    @Test
    public void findItShowsTheNamedCity() throws Exception {
        // The lowercase entry still finds the city whose title reads "Tokyo, Japan".
        field("Los Angeles").setText("tokyo");
        click(m_main, "Find It");
        DrawingPanel panel = find(frame("Map - Tokyo, Japan 35.68, 139.69"), DrawingPanel.class, null);
        assertEquals("centred as far as the map's edge allows", 640 - 1440, panel.m_offsetX);
        assertNotNull(checkBox(panel.getParent(), ": Osaka, Japan"));
        assertNull("the city found is pin 1 only", checkBox(panel.getParent(), ": Tokyo, Japan"));

        field("tokyo").setText("Los Angeles");
        click(m_main, "Find It");
        assertNotNull(frame("Map - Los Angeles 34.05, -118.24"));

        field("Los Angeles").setText("Atlantis");
        assertEquals("Entered city was not found. (ApproxMap has only 500 cities' info.)", message(m_main, "Find It"));
    }

    @Test
    public void cameraPicShowsWhereItWasTaken() throws Exception {
        choose(m_main, "Show Map of Camera Pic", null);
        // With Cancel, no dialog appears within one 100 ms poll.
        assertNull("Cancel does nothing", waitForDialog(1));
        assertNull(frame("Map"));

        File pic = m_folder.newFile("pic.jpg");
        byte[] xmp = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta/>".getBytes(StandardCharsets.ISO_8859_1);
        // The XMP APP1 segment follows the Exif one, so the reader must cope with more than one
        // APP1. 35°40'48" gives 35 + 40/60 + 48/3600 = 35.68, and 139°41'24" gives 139.69.
        Files.write(pic.toPath(), jpeg(exif(ByteOrder.LITTLE_ENDIAN, 'N', new int[] {35, 40, 48}, 'E', new int[] {139, 41, 24}), xmp));
        choose(m_main, "Show Map of Camera Pic", pic);
        assertTrue(frame("Map - (pic.jpg, Maker Model 1, 2026:12:11 10:00:00) 35.68").getTitle().contains(", 139.69"));

        File plain = m_folder.newFile("plain.jpg");
        // A JPEG with no APP1 segment carries no GPS data, so the action shows a message rather
        // than a map.
        Files.write(plain.toPath(), jpeg());
        choose(m_main, "Show Map of Camera Pic", plain);
        assertEquals("The selected file does not have GPS info...", find(waitForDialog(100), JOptionPane.class, null).getMessage());
    }

    @Test
    public void exifParserReadsMotorolaOrderAndSouthWest() {
        // Motorola (big-endian) order with S and W references: 22°54'36" is 22.91, negated to
        // -22.91, and 43°10'12" is 43.17, negated to -43.17.
        byte[] exif = exif(ByteOrder.BIG_ENDIAN, 'S', new int[] {22, 54, 36}, 'W', new int[] {43, 10, 12});
        ExifParser parser = new ExifParser(exif);
        assertTrue(parser.isValidCoordinate());
        assertEquals(-22.91, parser.getLatitude(), 1e-9);
        assertEquals(-43.17, parser.getLongitude(), 1e-9);
        assertEquals("Maker", parser.getCameraMake());
        // A block whose byte-order mark is neither MM nor II is expected to yield no coordinate.
        assertFalse(new ExifParser("Exif\0\0XX".getBytes(StandardCharsets.ISO_8859_1)).isValidCoordinate());
        // The 6 skips the "Exif\0\0" header. In big-endian order the tag's low byte is the second
        // of its two bytes, hence 77.
        exif[6 + 77] = 5; // the GPS latitude entry (tag 2, at 76) becomes tag 5: no latitude, south
        assertFalse(new ExifParser(exif).isValidCoordinate());
    }

    @Test
    public void pinsAreCheckedAndUncheckedOneByOneAndAll() throws Exception {
        click(m_main, "Show Map");
        JFrame map = frame("Map - 33.66, -117.8");
        DrawingPanel panel = find(map, DrawingPanel.class, null);
        JCheckBox miami = checkBox(map, ": Miami");
        // The Miami pin's pixel is red only while its box is checked.
        assertTrue(isRedAt(paint(panel), 399, 257));
        click(miami);
        assertFalse(miami.isSelected());
        assertFalse(isRedAt(paint(panel), 399, 257));

        click(map, "Uncheck All");
        for (DrawingPanel.PinInfo pin : panel.m_pins) {
            assertFalse(pin.m_checkbox.isSelected());
        }
        click(map, "Check All");
        for (DrawingPanel.PinInfo pin : panel.m_pins) {
            assertTrue(pin.m_checkbox.isSelected());
        }
        assertTrue(isRedAt(paint(panel), 399, 257));
    }

    @Test
    public void saveMapAsPictureWritesTheViewWithTheCheckedPins() throws Exception {
        click(m_main, "Show Map");
        JFrame map = frame("Map - 33.66, -117.8");
        click(checkBox(map, ": Miami"));
        // Passing "view" with no extension checks that ".png" is appended to the name.
        choose(map, "Save Map as Picture", new File(m_folder.getRoot(), "view"));
        BufferedImage view = ImageIO.read(new File(m_folder.getRoot(), "view.png"));
        // The picture has the 640 × 500 size of the visible view, not the size of the whole map
        // image.
        assertEquals(640, view.getWidth());
        assertEquals(500, view.getHeight());
        assertTrue(isRedAt(view, 248, 225));
        assertFalse(isRedAt(view, 399, 257));

        // An existing extension is kept regardless of case, and no second ".png" is added.
        choose(map, "Save Map as Picture", new File(m_folder.getRoot(), "named.PNG"));
        assertTrue(new File(m_folder.getRoot(), "named.PNG").exists());
        assertFalse(new File(m_folder.getRoot(), "named.PNG.png").exists());
    }

    @Test
    public void saveCheckedCityListWritesTheCheckedLabels() throws Exception {
        click(m_main, "Show Map");
        JFrame map = frame("Map - 33.66, -117.8");
        click(map, "Uncheck All");
        click(checkBox(map, "1: 33.66, -117.8"));
        click(checkBox(map, ": Miami"));
        choose(map, "Save Checked City List", new File(m_folder.getRoot(), "list"));
        // Only checked pins are written, in pin order, each ending with CRLF.
        String list = new String(Files.readAllBytes(m_folder.getRoot().toPath().resolve("list.txt")), StandardCharsets.UTF_8);
        assertEquals("1: 33.66, -117.8\r\n" + checkBox(map, ": Miami").getText() + "\r\n", list);
    }

    @Test
    public void editCityOpensTheListAndFindItReloadsIt() throws Exception {
        Path cities = Paths.get(BigCities.getPath());
        // The original city list is kept so that the finally block can restore it for later tests.
        byte[] before = Files.readAllBytes(cities);
        try {
            click(m_main, "Edit City/Landmark");
            String list = "";
            // Polls every 100 ms for up to 10 s until the edited file contains the landmark line.
            for (int i = 0; i < 100 && !list.contains("Paris Landmark"); ++i) {
                Thread.sleep(100);
                list = new String(Files.readAllBytes(cities), StandardCharsets.UTF_8);
            }
            assertTrue("the editor saved the landmark", list.contains("48.85\t2.35\tParis Landmark\tFrance\n"));
            field("Los Angeles").setText("Paris Landmark");
            click(m_main, "Find It");
            assertNotNull(frame("Map - Paris Landmark, France 48.85, 2.35"));
        } finally {
            Files.write(cities, before);
        }
    }

    // --- driving the windows

    private static void idle() throws Exception {
        // An empty invokeAndWait returns only after every event queued ahead of it has run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static void click(Container c, String text) throws Exception {
        click(find(c, AbstractButton.class, text));
    }

    /** Clicks a button whose action opens a modal dialog, and hands back the dialog. */
    private static JDialog clickForDialog(Container c, String text) throws Exception {
        // invokeLater is needed because doClick on a button that opens a modal dialog does not
        // return until the dialog closes. invokeAndWait would therefore hang the test thread.
        SwingUtilities.invokeLater(find(c, AbstractButton.class, text)::doClick);
        JDialog dialog = waitForDialog(100);
        assertNotNull("no dialog after " + text, dialog);
        return dialog;
    }

    /**
     * Returns the first showing dialog, checking up to tries times 100 ms apart. Returns null if
     * none appears.
     */
    private static JDialog waitForDialog(int tries) throws Exception {
        for (int i = 0; i < tries; ++i) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Clicks the button, reads the message it shows, and closes it. */
    private static String message(Container c, String text) throws Exception {
        JDialog dialog = clickForDialog(c, text);
        String message = (String) find(dialog, JOptionPane.class, null).getMessage();
        // Closing the dialog lets the blocked button action return, and idle() then lets it
        // finish.
        SwingUtilities.invokeAndWait(dialog::dispose);
        idle();
        return message;
    }

    /** Clicks the button and picks the file in the chooser it opens (Cancel for null). */
    private static void choose(Container c, String text, File file) throws Exception {
        JFileChooser chooser = find(clickForDialog(c, text), JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            if (file == null) {
                // Cancel and approve both close the chooser, so the action that opened it resumes.
                // idle() then waits for that action to finish.
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        idle();
    }

    /** The showing frame whose title starts so, or null. */
    private static JFrame frame(String title) throws Exception {
        idle();
        for (Frame f : Frame.getFrames()) {
            // Matches by title prefix because map titles end with coordinates or picture details.
            if (f.isShowing() && f.getTitle().startsWith(title)) {
                return (JFrame) f;
            }
        }
        return null;
    }

    private JTextField field(String text) {
        return find(m_main, JTextField.class, text);
    }

    /**
     * Matches the end of the label because the leading pin number depends on pin order.
     */
    private static JCheckBox checkBox(Container c, String end) {
        for (JCheckBox box : all(c, JCheckBox.class)) {
            if (box.getText().endsWith(end)) {
                return box;
            }
        }
        return null;
    }

    /**
     * With a null text, the first component of the type in depth-first order is returned.
     * Otherwise only buttons and text fields can match, by exact text.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (T t : all(c, type)) {
            String its = t instanceof AbstractButton ? ((AbstractButton) t).getText()
                    : t instanceof JTextField ? ((JTextField) t).getText() : null;
            if (text == null || text.equals(its)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Recurses into every child container, so components nested at any depth are found.
     */
    private static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    private static BufferedImage paint(DrawingPanel panel) throws Exception {
        BufferedImage image = new BufferedImage(640, 500, BufferedImage.TYPE_INT_RGB);
        // Paints directly into an off-screen image of the view's size, so pixels can be checked
        // without reading the screen.
        SwingUtilities.invokeAndWait(() -> panel.paintComponent(image.createGraphics()));
        return image;
    }

    private static boolean isRedAt(BufferedImage image, int x, int y) {
        // Masking drops the alpha byte, so only pure red matches.
        return (image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
    }

    // --- a camera picture

    /** A small JPEG; with the given APP1 segments, in order, after the JFIF one. */
    private static byte[] jpeg(byte[]... app1s) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        byte[] bytes = plain.toByteArray();
        // bytes[0..1] are SOI and bytes[2..3] the APP0 marker. bytes[4..5] hold the big-endian
        // APP0 length, which counts itself, so APP0 ends at 4 + length (a length of 16 gives 20).
        int app0End = 4 + ((bytes[4] & 0xFF) << 8 | (bytes[5] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes, 0, app0End);
        for (byte[] app1 : app1s) {
            // The length field counts its own two bytes, so it is the payload length + 2.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((app1.length + 2) >> 8), (byte) (app1.length + 2)});
            out.write(app1);
        }
        out.write(bytes, app0End, bytes.length - app0End);
        return out.toByteArray();
    }

    /** Exif with Make "Maker", Model "Model 1", DateTime and a GPS IFD of degrees, minutes, seconds. */
    private static byte[] exif(ByteOrder order, char latRef, int[] lat, char lonRef, int[] lon) {
        // The "Exif\0\0" header takes 6 bytes, and the TIFF data takes 198: header 8, IFD0 54, GPS
        // IFD 54, four rationals of 6 × 8 = 48, and strings of 6 + 8 + 20 = 34.
        ByteBuffer b = ByteBuffer.allocate(6 + 198).order(order);
        b.put("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1));
        b.put((order == ByteOrder.BIG_ENDIAN ? "MM" : "II").getBytes(StandardCharsets.ISO_8859_1)).putShort((short) 42).putInt(8);
        b.putShort((short) 4); // IFD0 at 8
        // Make, Model and DateTime are ASCII strings stored out of line at 164, 170 and 178, the
        // offsets where their 6-, 8- and 20-byte texts are put.
        entry(b, 0x010F, 2, 6, 164);
        entry(b, 0x0110, 2, 8, 170);
        entry(b, 0x0132, 2, 20, 178);
        // The GPS IFD pointer is 62 = 8 + 2 + 4 × 12 + 4, right after IFD0 and its next-IFD link.
        entry(b, 0x8825, 4, 1, 62);
        b.putInt(0);
        b.putShort((short) 4); // GPS IFD at 62
        // The reference letter goes in the top byte, so entry() writes it as the first inline
        // byte.
        entry(b, 1, 2, 2, latRef << 24);
        // Each coordinate is three rationals; latitude is at 116 = 62 + 54, and longitude follows
        // 24 bytes later at 140.
        entry(b, 2, 5, 3, 116);
        entry(b, 3, 2, 2, lonRef << 24);
        entry(b, 4, 5, 3, 140);
        b.putInt(0);
        for (int[] dms : new int[][] {lat, lon}) {
            for (int part : dms) {
                // Each degree, minute and second is written as the rational part/1.
                b.putInt(part).putInt(1);
            }
        }
        b.put("Maker\0Model 1\0002026:12:11 10:00:00\0".getBytes(StandardCharsets.ISO_8859_1));
        return b.array();
    }

    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        // An ASCII value of up to four bytes is stored inside the entry itself. Only its first
        // character is written here, padded with three zero bytes.
        if (type == 2 && count <= 4) {
            b.put((byte) (value >> 24)).put(new byte[3]);
        } else {
            b.putInt(value);
        }
    }
}
