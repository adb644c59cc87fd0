/*
 * Shared UI constants: an Exit and a Select command, plus a bold medium and a plain small
 * proportional font for drawing text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

interface UiConstants {
   Command exitCommand = new Command("Exit", Command.EXIT, 1);
   Command selectCommand = new Command("Select", Command.OK, 0);
   Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   Font largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
