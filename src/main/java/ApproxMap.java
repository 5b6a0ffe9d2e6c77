/*
 * Starts the program by printing a message and opening the main dialog.
 */
import java.io.IOException;

public class ApproxMap {

    public static void main(String[] args) throws IOException {
        System.out.println("Start application...");

        new ApproxMapDlg();
    }

}
