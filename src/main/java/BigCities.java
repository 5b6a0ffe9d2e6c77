/*
 * Loads the city list from a tab-separated text file in the resource folder into m_cityInfo, one
 * entry per line after a header line. The dialog builds a new instance for every map request and
 * reads the entries directly.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;
import java.util.Vector;

public class BigCities {

    public Vector<CityInfo> m_cityInfo = new Vector<CityInfo>();

    public class CityInfo {

        String m_name;
        double m_longitude;
        double m_latitude;
        String m_region;
    }

    BigCities() {

        File aFile = new File("resource/300cities.txt");
        try {
            BufferedReader input = new BufferedReader(new FileReader(aFile));
            try {
                String aLine;
                aLine = input.readLine(); // skip the first line
                while ((aLine = input.readLine()) != null) {

                    // Fields are read in the order latitude, longitude, name, region. A line with
                    // only three fields gets an empty region, and a missing name stays null. A
                    // field that is not a number throws NumberFormatException out of the
                    // constructor, while an I/O failure only prints a stack trace and keeps the
                    // entries read so far.
                    Scanner scanner = new Scanner(aLine);

                    scanner.useDelimiter("\t");

                    CityInfo cityInfo = new CityInfo();

                    if (scanner.hasNext()) {
                        String alatitude = scanner.next();
                        cityInfo.m_latitude = Double.parseDouble(alatitude);
                    }
                    if (scanner.hasNext()) {
                        String alongitude = scanner.next();
                        cityInfo.m_longitude = Double.parseDouble(alongitude);
                    }
                    if (scanner.hasNext()) {
                        cityInfo.m_name = scanner.next();
                    }
                    if (scanner.hasNext()) {
                        cityInfo.m_region = scanner.next();
                    } else {
                        cityInfo.m_region = "";
                    }

                    m_cityInfo.add(cityInfo);

                }
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static String getPath() {
        File aFile = new File("resource/300cities.txt");
        return aFile.getPath();
    }
}
