import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a whole resource pack from the jar. One reader is reused for many packs: load replaces
 * what it held before. Pack layout (all big-endian, as DataOutputStream writes it):
 * int n; n x (int len, len bytes of PNG);
 * int n; n x (short rows; rows x (short cols; cols x short));
 * int n; n x (short count; count x UTF string).
 */
public class DataReader {
	private Image[] images = new Image[0];
	private short[][][] tables = new short[0][][];
	private String[][] strings = new String[0][];

	public DataReader() {
	}

	public void load(String path) {
		images = new Image[0];
		tables = new short[0][][];
		strings = new String[0][];
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			new IOException("missing resource " + path).printStackTrace();
			return;
		}
		DataInputStream dis = new DataInputStream(in);
		try {
			images = new Image[dis.readInt()];
			for (int i = 0; i < images.length; i++) {
				byte[] png = new byte[dis.readInt()];
				dis.readFully(png);
				images[i] = Image.createImage(png, 0, png.length);
			}
			tables = new short[dis.readInt()][][];
			for (int i = 0; i < tables.length; i++) {
				tables[i] = new short[dis.readShort()][];
				for (int r = 0; r < tables[i].length; r++) {
					tables[i][r] = new short[dis.readShort()];
					for (int c = 0; c < tables[i][r].length; c++) {
						tables[i][r][c] = dis.readShort();
					}
				}
			}
			strings = new String[dis.readInt()][];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = new String[dis.readShort()];
				for (int s = 0; s < strings[i].length; s++) {
					strings[i][s] = dis.readUTF();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Image getImage(int i) {
		return images[i];
	}

	public short[][] readTable(int i) {
		return tables[i];
	}

	public String[] readStrings(int i) {
		return strings[i];
	}
}
