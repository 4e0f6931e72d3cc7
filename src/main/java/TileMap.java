import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a rectangular grid of tile IDs inside a viewWidth x viewHeight area. IDs number the tiles
 * of the image left to right, then top to bottom.
 */
public class TileMap
{
	private Image tileImage;//tile图片
	private short[][] map;//图块的tile ID在二维数组对应的图块二维数组
	private int tileWidth;//tile宽
	private int tileHeight;//tile高
	private int viewWidth;//要绘制此地图的可视区域宽度
	private int viewHeight;//要绘制此地图的可视区域高度
	private int offsetX;//绘制此地图时，地图的x偏移量
	private int offsetY;//绘制此地图时，地图的y偏移量
	private int mapWidth;//地图的大小
	private int mapHeight;//地图的大小
	private int columns;//tile图片的tile列数

	/**
	 * TileMap构造函数
	 * @param Image image tile图
	 * @param short[][] map Map位图
	 * @param int tw tile宽
	 * @param int th tile高
	 * @param int width 可视区域宽
	 * @param int height 可视区域高
	 */
	public TileMap(Image image, short[][] map, int tw, int th, int width, int height)
	{
		this.tileImage = image;
		this.map = map;
		this.tileWidth = tw;
		this.tileHeight = th;
		this.viewWidth = width;
		this.viewHeight = height;
		// Pixels past the last whole tile are ignored. map[0] must exist, and every row is taken
		// to be map[0].length long.
		columns = image.getWidth() / tw;//tile列数
		mapHeight = map.length * th;//Map的高=tile行数*tile高
		mapWidth = map[0].length * tw;//Map的宽=tile列数*tile宽
	}

	/**
	 * 绘制地图函数
	 * 第一次画抽取地图中的一快然后根据map的ID从tileImage中抽取对应的tile
	 * @param Graphics g
	 */
	public void draw(Graphics g)
	{	int topRow;
		int bottomRow;
		int leftCol;
		int rightCol;

		//确定要显示的范围，必须位于能够显示的范围内
		//起始行和终止行
		topRow = -offsetY / tileHeight;//地图相对于原点的偏移量除以tile高
		if(topRow <= 0)
		{
			topRow = 0;
		}
		bottomRow = (-offsetY + viewHeight) / tileHeight;
		if(bottomRow >= map.length)
		{
			bottomRow = map.length - 1;
		}
		//起始列和终止列
		leftCol = -offsetX / tileWidth;
		if(leftCol <= 0)
		{
			leftCol = 0;
		}
		rightCol = (-offsetX + viewWidth) / tileWidth;
		if(rightCol >= map[0].length)
		{
			rightCol = map[0].length - 1;
		}

		int tile;
		int startX;
		int startY;
		for(int i = bottomRow; i >= topRow; i--)
		{
			for(int j = rightCol; j >= leftCol; j--)
			{
				// -1 marks an empty cell.
				if(map[i][j] != -1)
				{
					// The clip is reset first because clipRect only narrows the current clip.
					g.setClip(0, 0, viewWidth, viewHeight);
					g.clipRect(offsetX + j * tileWidth, offsetY + i * tileHeight, tileWidth, tileHeight);
					tile = map[i][j] ;
					// Example: with 4 columns and 16x16 tiles, ID 6 is column 2, row 1, so the
					// image is shifted by (-32, -16).
					startX = -(tile % columns * tileWidth);
					startY = -(tile / columns * tileHeight);
					g.drawImage(tileImage, offsetX + j * tileWidth + startX, offsetY + i * tileHeight + startY, 0);
				} //end of if(map[i][j] != -1)

			} //end of for (int j = rightCol; j >= leftCol; j--)
		} //end of for(int i = bottomRow; i >= topRow; i--)



		g.setClip(0, 0, viewWidth, viewHeight);
	}

	public int getMapHeight() {
		return mapHeight;
	}

	/**
	 * This changes only the reported size; draw takes its bounds from map itself.
	 */
	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

}
