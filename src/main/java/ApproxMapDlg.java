/*
 * Builds the main window where a location comes from typed coordinates, from a city name looked up
 * in the city list, or from the GPS data of a chosen picture, and every one of these paths ends in
 * showMap. showMap picks the first map coverage of the selected kind that contains the point. It
 * then replaces any open map window at that window's position, pins the point first and then pins
 * each listed city inside that coverage. The city list is reloaded on each request, so edits to
 * the city file take effect without restarting.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class ApproxMapDlg {

    /**
     * Replaced by a fresh load at the start of each map request; showMap reads whichever list is
     * current at the time.
     */
    BigCities m_bigCities = new BigCities();
    MapCoverages m_coverages;
    private JFrame m_mainframe;
    private JTextField m_latitude;
    private JTextField m_longitude;
    private JTextField m_cityname;
    private JRadioButton m_us_map;
    private JRadioButton m_world_map;
    /**
     * The most recently opened map window, null until the first map is shown; showMap disposes it
     * before opening the next one.
     */
    DestinationMap m_map;

    /**
     * Places every control at an absolute position on a null layout, moving nTop down one 25 px
     * row or two rows to leave a gap. For example the half-width columns are 185 / 2 = 92 px wide,
     * so the right-hand column starts at x = 20 + 92 = 112.
     */
    public ApproxMapDlg() throws IOException {
        m_coverages = new MapCoverages();

        m_mainframe = new JFrame("ApproxMap");
        m_mainframe.setSize(240, 450);
        m_mainframe.setVisible(true);
        m_mainframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        Container content = m_mainframe.getContentPane();
        content.setBackground(Color.white);
        content.setLayout(null);

        // Map
        int nTop = 20;
        int nLeft = 20;
        int nWidth = 185;
        int nHeight = 25;

        Rectangle usMapBounds = new Rectangle(nLeft, nTop, nWidth / 2, nHeight);
        m_us_map = new JRadioButton("U.S. Map");
        m_us_map.setMnemonic(KeyEvent.VK_U);
        m_us_map.setBounds(usMapBounds);
        m_us_map.setBackground(Color.white);
        content.add(m_us_map);

        Rectangle worldMapBounds = new Rectangle(nLeft + nWidth / 2, nTop, nWidth / 2, nHeight);
        m_world_map = new JRadioButton("World Map");
        m_world_map.setBounds(worldMapBounds);
        m_world_map.setMnemonic(KeyEvent.VK_W);
        m_world_map.setBackground(Color.white);
        content.add(m_world_map);

        nTop += 2 * nHeight;

        // Grouping makes the two map choices exclusive; the world map starts selected, so by
        // default showMap skips coverages of type 0.
        ButtonGroup group = new ButtonGroup();
        group.add(m_us_map);
        group.add(m_world_map);
        m_us_map.setSelected(false);
        m_world_map.setSelected(true);

        // Latitude
        Rectangle latitudeLabelBounds = new Rectangle(nLeft, nTop, nWidth / 2, nHeight);
        JLabel latitudeLabel = new JLabel("Latitude");
        latitudeLabel.setBounds(latitudeLabelBounds);
        content.add(latitudeLabel);

        Rectangle latitudeFieldBounds = new Rectangle(nLeft + nWidth / 2, nTop, nWidth / 2, nHeight);
        m_latitude = new JTextField("33.66");
        m_latitude.setBounds(latitudeFieldBounds);
        content.add(m_latitude);

        nTop += 1 * nHeight;

        // Longitude
        Rectangle longitudeLabelBounds = new Rectangle(nLeft, nTop, nWidth / 2, nHeight);
        JLabel longitudeLabel = new JLabel("Longitude");
        longitudeLabel.setBounds(longitudeLabelBounds);
        content.add(longitudeLabel);

        Rectangle longitudeFieldBounds = new Rectangle(nLeft + nWidth / 2, nTop, nWidth / 2, nHeight);
        m_longitude = new JTextField("-117.8");
        m_longitude.setBounds(longitudeFieldBounds);
        content.add(m_longitude);

        nTop += 1 * nHeight;


        Rectangle showMapBounds = new Rectangle(nLeft, nTop, nWidth, nHeight);
        JButton showMapButton = new JButton("Show Map");
        showMapButton.setBounds(showMapBounds);
        showMapButton.setMnemonic(KeyEvent.VK_S);
        showMapButton.addActionListener(new ActionShowMap());
        content.add(showMapButton);

        nTop += 2 * nHeight;

        // City name
        Rectangle cityLabelBounds = new Rectangle(nLeft, nTop, nWidth, nHeight);
        JLabel cityLabel = new JLabel("City/Landmark");
        cityLabel.setBounds(cityLabelBounds);
        content.add(cityLabel);

        nTop += 1 * nHeight;

        Rectangle cityFieldBounds = new Rectangle(nLeft, nTop, nWidth, nHeight);
        m_cityname = new JTextField("Los Angeles");
        m_cityname.setBounds(cityFieldBounds);
        content.add(m_cityname);

        nTop += 1 * nHeight;


        Rectangle findItBounds = new Rectangle(nLeft, nTop, nWidth, nHeight);
        JButton findItButton = new JButton("Find It");
        findItButton.setBounds(findItBounds);
        findItButton.setMnemonic(KeyEvent.VK_F);
        findItButton.addActionListener(new ActionFindIt());
        content.add(findItButton);

        nTop += 2 * nHeight;


        Rectangle cameraPicBounds = new Rectangle(nLeft, nTop, nWidth, nHeight);
        JButton cameraPicButton = new JButton("Show Map of Camera Pic");
        cameraPicButton.setBounds(cameraPicBounds);
        cameraPicButton.setMnemonic(KeyEvent.VK_C);
        cameraPicButton.addActionListener(new ActionCameraPic());
        content.add(cameraPicButton);

        nTop += 2 * nHeight;

        Rectangle editCityBounds = new Rectangle(nLeft, nTop, nWidth, nHeight);
        JButton editCityButton = new JButton("Edit City/Landmark");
        editCityButton.setBounds(editCityBounds);
        editCityButton.setMnemonic(KeyEvent.VK_E);
        editCityButton.addActionListener(new ActionEditCity());
        content.add(editCityButton);

        nTop += 2 * nHeight;

        Rectangle aboutBounds = new Rectangle(nLeft, nTop, nWidth, nHeight);
        JButton aboutButton = new JButton("About...");
        aboutButton.setBounds(aboutBounds);
        aboutButton.setMnemonic(KeyEvent.VK_A);
        aboutButton.addActionListener(new ActionAbout());
        content.add(aboutButton);

        nTop += 2 * nHeight;

        // The frame was made visible before the controls were added, so the content pane is
        // repainted to show them.
        content.repaint();

        // A missing or unreadable icon file only prints a stack trace; the window works without
        // it.
        try {
            Image img = ImageIO.read(new File("resource/icon.png"));
            m_mainframe.setIconImage(img);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private class ActionShowMap implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            m_bigCities = new BigCities(); // reload city DB
            // Text that is not a number makes parseDouble throw NumberFormatException out of the
            // listener, and no map is shown.
            double latitude = Double.parseDouble(m_latitude.getText());
            double longitude = Double.parseDouble(m_longitude.getText());

            // With an empty label, showMap's caption starts directly with the coordinates.
            showMap(latitude, longitude, "");
        }
    }

    private class ActionFindIt implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            m_bigCities = new BigCities(); // reload city DB
            String cityname = m_cityname.getText();
            // Scans the freshly loaded list for the first name equal to the entry, ignoring case,
            // so "los angeles" matches "Los Angeles".
            for (int i = 0; i < m_bigCities.m_cityInfo.size(); ++i) {
                BigCities.CityInfo cityInfo = m_bigCities.m_cityInfo.get(i);
                if (cityname.compareToIgnoreCase(cityInfo.m_name) == 0) {
                    // Removing the match keeps showMap, which pins every listed city inside the
                    // coverage, from adding a second pin for the same city on top of the
                    // destination pin.
                    m_bigCities.m_cityInfo.remove(i);

                    String strDesc = cityInfo.m_name;
                    // Entries whose region is exactly the United States name get no suffix; all
                    // others read as "Name, Region".
                    if (cityInfo.m_region.compareTo("United States of America") != 0) {
                        strDesc += ", ";
                        strDesc += cityInfo.m_region;
                    }


                    showMap(cityInfo.m_latitude, cityInfo.m_longitude, strDesc);
                    return;
                }
            }

            // Reached only when no name matched, because a match returns early.
            JOptionPane.showMessageDialog(m_mainframe, "Entered city was not found. (ApproxMap has only 500 cities' info.)");
        }
    }

    private class ActionCameraPic implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            JFileChooser chooser = new JFileChooser();
            int result = chooser.showOpenDialog(m_mainframe); // パネルを表示する

            // A cancelled or failed chooser leaves the current map untouched.
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File file = chooser.getSelectedFile();

            JpegImageInfo info = new JpegImageInfo(file);

            // Pictures whose metadata yields no usable coordinate stop here with a message.
            if (!info.isValidCoordinate()) {
                JOptionPane.showMessageDialog(m_mainframe, "The selected file does not have GPS info...");
                return;
            }

            // Builds a caption of the form "(file name, make model, date time)", which showMap
            // puts in front of the coordinates.
            String desc = "(";
            desc += file.getName();
            desc += ", ";
            desc += info.getCameraMake();
            desc += " ";
            desc += info.getCameraModel();
            desc += ", ";
            desc += info.getDateTime();
            desc += ")";

            m_bigCities = new BigCities(); // reload city DB

            showMap(info.getLatitude(), info.getLongitude(), desc);
        }
    }

    private class ActionEditCity implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            try {
                String aCommand = "notepad.exe \"";
                aCommand += BigCities.getPath();
                aCommand += "\"";
                // Launches the command without waiting for it to finish; a launch failure only
                // prints a stack trace. Edits are read at the next map request, which reloads the
                // file.
                Runtime.getRuntime().exec(aCommand);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private class ActionAbout implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(m_mainframe, "ApproxMap Ver.1.1.0\n(C) 2011 Sample Works");
        }
    }

    private void showMap(double latitude, double longitude, String label) {

        MapCoverages.CoverageInfo coverage = null;
        // Walks the coverages in list order and stops at the first one of the selected kind whose
        // south..north and west..east bounds contain the point, bounds included. coverage is reset
        // to null on every step that does not match, so it is still null if the loop runs out.
        // With the world map selected, type-0 entries are skipped even when they contain the
        // point.
        for (int i = 0; i < m_coverages.m_coverageInfo.size(); ++i) {
            coverage = m_coverages.m_coverageInfo.get(i);
            if (m_us_map.isSelected() && coverage.m_type == 1) {
                coverage = null;
                continue;
            } else if (m_world_map.isSelected() && coverage.m_type == 0) {
                coverage = null;
                continue;
            } else if (latitude >= coverage.m_south
                    && latitude <= coverage.m_north
                    && longitude >= coverage.m_west
                    && longitude <= coverage.m_east) {
                break;
            }

            coverage = null;
        }

        if (coverage != null) {
            // 目的地の緯度経度を中心とした地図を生成して表示
            String strDesc = label;
            // The separating space is added only when a label is present.
            if (strDesc.length() > 0) {
                strDesc += " ";
            }
            strDesc += Double.toString(latitude);
            strDesc += ", ";
            strDesc += Double.toString(longitude);

            // A first map opens at x = 250, just right of the 240 px wide dialog; later maps take
            // the position of the window they replace.
            int x = 250;
            int y = 0;

            if (m_map != null) {
                x = m_map.m_frame.getX();
                y = m_map.m_frame.getY();

                m_map.m_frame.dispose();
            }

            DestinationMap newMap = new DestinationMap(x, y);
            m_map = newMap;

            // The coverage must be set before any addCoordinate call, which converts using the
            // stored coverage. The destination is added first because DestinationMap uses its
            // first pin for the centre, caption and title.
            newMap.setCoverage(coverage);
            newMap.addCoordinate(latitude, longitude, strDesc);

            // Pins only the cities that the calculator reports inside this coverage, each with the
            // same "Name, Region" caption as the city search.
            MapCalculator calculator = new MapCalculator(coverage);
            for (int i = 0; i < m_bigCities.m_cityInfo.size(); ++i) {
                BigCities.CityInfo cityInfo = m_bigCities.m_cityInfo.get(i);
                if (calculator.IsInMap(cityInfo.m_latitude, cityInfo.m_longitude)) {
                    strDesc = cityInfo.m_name;
                    if (cityInfo.m_region.compareTo("United States of America") != 0) {
                        strDesc += ", ";
                        strDesc += cityInfo.m_region;
                    }

                    newMap.addCoordinate(cityInfo.m_latitude, cityInfo.m_longitude, strDesc);
                }
            }

            newMap.showMap();

        } else {
            // Reached when no coverage of the selected kind contains the point.
            JOptionPane.showMessageDialog(m_mainframe, "The location is out of map... try world map...");
        }
    }
}
