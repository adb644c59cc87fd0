import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

interface UiConstants {
   Command exitCommand = new Command("Exit", 7, 1);
   Command selectCommand = new Command("Select", 4, 0);
   Font largeBoldFont = Font.getFont(64, 1, 0);
   Font largePlainFont = Font.getFont(64, 0, 8);
}
