/*
 * Breaks a string into rows no wider than maxWidth and draws them through a Graphics, where '/'
 * forces a new row and each '#' toggles between normal and highlighted text. layout scans the text
 * once and stores every run as an int array of start index, length, x offset inside its row and
 * row number, in lines or highlightLines, then derives each row's character range and pixel width.
 * The draw methods walk those vectors and draw each run with drawSubstring, choosing colour,
 * centring, vertical filtering or a per-row character limit. setText or the four-argument
 * constructor must run before drawing, since only layout fills the vectors and arrays the draw
 * methods read; segment and offset are scratch fields that every draw call overwrites.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {

    int
        lineHeight;
    public String text;
    Font
        font;
    /**
     * startIndex is the first character laid out; characters before it are ignored and row 0
     * begins there.
     */
    int
        maxWidth,
        startIndex;
    /**
     * lines holds normal segments and highlightLines holds highlighted ones, each in ascending row
     * order.
     */
    Vector
        lines,
        highlightLines;  // '#'标记之间的文字（高亮色）
    int[][]
        lineBounds;    // 第一维为各行起始字符索引，第二维为各行字符跨度
    int[]
        lineWidths;    // 各行实际占用的宽度
    int
        lineCount = 0,
        highlightLineCount = 0;
    public int
        rowCount;      // 总行数
    // 常用颜色
    int
        textColor = 0,
        dimColor = 0;
    /**
     * textColor and dimColor default to 0, black, and both highlight colours to 0xFF0000, red, in
     * the 0xRRGGBB form setColor takes.
     */
    public int
        highlightColor = ( 0xff << 16 ) + ( 0x00 << 8 ) + 0x00,
        highlightShadowColor = ( 0xff << 16 ) + ( 0x00 << 8 ) + 0x00;
    int[]
        segment; // 记录各个字符串子段值
    public int shadowFlag;
    /**
     * Horizontal shift for centring, recomputed for each run before it is drawn.
     */
    int
        offset;

    /**
     * Leaves text unset and runs no layout, so nothing is laid out until setText is called.
     */
    public TextLayout( Font font ) {
        lines = new Vector();
        highlightLines = new Vector();
        this.font = font;
        // lineHeight is taken from one character's width, not from the font's height.
        lineHeight = this.font.stringWidth( "啊" );
    }

    public TextLayout( String text, Font font, int maxWidth, int startIndex ) {
        this.text = text;
        this.font = font;
        this.maxWidth = maxWidth;
        this.startIndex = startIndex;
        lines = new Vector();
        highlightLines = new Vector();
        layout();
        this.font = font;
        lineHeight = this.font.stringWidth( "啊" );
    }

    /**
     * Re-runs layout at once, so earlier runs, row bounds and widths are discarded and rebuilt for
     * the new text.
     */
    public void setText( String text, int maxWidth, int startIndex ) {
        this.text = text;
        this.maxWidth = maxWidth;
        this.startIndex = startIndex;
        layout();
    }

    /**
     * Rows are spaced by drawFontHeight, not lineHeight. align 1 centres each row on x by half its
     * total width; any other value draws left-aligned from x. Normal text is drawn first, then
     * highlighted text in highlightColor.
     */
    public void drawAligned( Graphics g, int x, int y, int drawFontHeight, int align ) {
        g.setColor( textColor );
        for ( int i = 0; i < lineCount; i++ ) {
            segment = ( int[] ) lines.elementAt( i );

            offset = 0;
            if ( align == 1 ) {
                // For a row 120 pixels wide the offset is -60, so the row spans x-60 to x+60;
                // segment[2] then places each run inside that row.
                offset = -lineWidths[ segment[ 3 ] ] / 2;
            }

            // Anchor 0 puts the run's top-left corner at the point; row 2 with drawFontHeight 16
            // is drawn at y+32.
            g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + offset + segment[ 2 ], y + segment[ 3 ] * drawFontHeight, 0 );
        }
        g.setColor( highlightColor );
        for ( int i = 0; i < highlightLineCount; i++ ) {
            segment = ( int[] ) highlightLines.elementAt( i );

            offset = 0;
            if ( align == 1 ) {
                offset = -lineWidths[ segment[ 3 ] ] / 2;
            }

            g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + offset + segment[ 2 ], y + segment[ 3 ] * drawFontHeight, 0 );
        }
    }

    /**
     * Draws only rows whose top, y plus row times drawFontHeight, lies strictly between
     * startHeight minus drawFontHeight and startHeight plus totalHeight, so a row partly above the
     * window still shows. Runs keep their layout x positions, with no centring.
     */
    public void drawWithClip( Graphics g, int x, int y, int drawFontHeight, int startHeight, int totalHeight ) {
        for ( int i = 0; i < lineCount; i++ ) {
            segment = ( int[] ) lines.elementAt( i );
            if ( ( y + segment[ 3 ] * drawFontHeight > startHeight - drawFontHeight ) &&
                 ( y + segment[ 3 ] * drawFontHeight < startHeight + totalHeight ) ) {
                // Normal rows close to either edge get dimColor: with startHeight 100, totalHeight
                // 200 and drawFontHeight 16, a row top at 88 passes the range test (88 > 84) but
                // 98 < 100, so it is dimmed; a top at 95 gets textColor, and a top at 294 is
                // dimmed because 301 > 300.
                if ( ( y + segment[ 3 ] * drawFontHeight + 10 >= startHeight && y + segment[ 3 ] * drawFontHeight + 7 <= startHeight + totalHeight ) ) {
                    g.setColor( textColor );
                } else {
                    g.setColor( dimColor );
                }
                g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + segment[ 2 ], y + segment[ 3 ] * drawFontHeight, 0 );
            }
        }

        for ( int i = 0; i < highlightLineCount; i++ ) {
            segment = ( int[] ) highlightLines.elementAt( i );
            if ( ( y + segment[ 3 ] * drawFontHeight > startHeight - drawFontHeight ) &&
                 ( y + segment[ 3 ] * drawFontHeight < startHeight + totalHeight ) ) {
                // Highlighted runs keep highlightColor whatever their distance from the edges.
                g.setColor( highlightColor );
                g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + segment[ 2 ], y + segment[ 3 ] * drawFontHeight, 0 );
                // When shadowFlag is 1, each highlighted segment is drawn again one pixel to the
                // right in highlightShadowColor.
                if ( shadowFlag == 1 ) {
                    g.setColor( highlightShadowColor );
                    g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + segment[ 2 ] + 1, y + segment[ 3 ] * drawFontHeight, 0 );
                }
            }
        }
        // Sets the clip to a fixed 240 by 320 rectangle; the method never narrows the clip itself,
        // so whatever clip the caller set is replaced here.
        g.setClip( 0, 0, 240, 320 );
    }

    /**
     * Applies the same row filter and edge dimming as drawWithClip together with the centring of
     * drawAligned; highlighted runs here are neither dimmed nor shadowed.
     */
    public void drawWithClipAligned( Graphics g, int x, int y, int drawFontHeight, int startHeight, int totalHeight, int align ) {
        for ( int i = 0; i < lineCount; i++ ) {
            segment = ( int[] ) lines.elementAt( i );
            if ( ( y + segment[ 3 ] * drawFontHeight > startHeight - drawFontHeight ) &&
                 ( y + segment[ 3 ] * drawFontHeight < startHeight + totalHeight ) ) {
                if ( ( y + segment[ 3 ] * drawFontHeight + 10 >= startHeight && y + segment[ 3 ] * drawFontHeight + 7 <= startHeight + totalHeight ) ) {
                    g.setColor( textColor );
                } else {
                    g.setColor( dimColor );
                }

                offset = 0;
                if ( align == 1 ) {
                    offset = -lineWidths[ segment[ 3 ] ] / 2;
                }

                g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + offset + segment[ 2 ], y + segment[ 3 ] * drawFontHeight, 0 );
            }
        }

        g.setColor( highlightColor );
        for ( int i = 0; i < highlightLineCount; i++ ) {
            segment = ( int[] ) highlightLines.elementAt( i );
            if ( ( y + segment[ 3 ] * drawFontHeight > startHeight - drawFontHeight ) &&
                 ( y + segment[ 3 ] * drawFontHeight < startHeight + totalHeight ) ) {

                offset = 0;
                if ( align == 1 ) {
                    offset = -lineWidths[ segment[ 3 ] ] / 2;
                }

                g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + offset + segment[ 2 ], y + segment[ 3 ] * drawFontHeight, 0 );
            }
        }
        // As in drawWithClip, the clip ends as a fixed 240 by 320 rectangle.
        g.setClip( 0, 0, 240, 320 );
    }

//绘制指定的一行
    void drawLine( Graphics g, int x, int y, int row ) {
        // Rows count from 0, so a row equal to rowCount is already past the last one; the message
        // is printed and nothing is drawn.
        if ( row >= rowCount ) {
            System.out.println( "超过字符串的行数" );
            return;
        }
        // 普通文本
        g.setColor( textColor );
        for ( int i = 0; i < lineCount; i++ ) {
            segment = ( int[] ) lines.elementAt( i );
            if ( segment[ 3 ] == row ) {
                g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + segment[ 2 ], y, 0 );
            } else if ( segment[ 3 ] > row ) {
                // Stops at the first run on a later row, relying on the ascending row order of the
                // vector.
                break;
            }
        }
        // 高亮文本
        g.setColor( highlightColor );
        for ( int i = 0; i < highlightLineCount; i++ ) {
            segment = ( int[] ) highlightLines.elementAt( i );
            if ( segment[ 3 ] == row ) {
                g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + segment[ 2 ], y, 0 );
            } else if ( segment[ 3 ] > row ) {
                break;
            }
        }
    }

    /**
     * Draws only the first len characters of row, counted from lineBounds[0][row], the row's first
     * index; '#' markers inside the row count toward len although they are never drawn.
     */
    void drawLineClipped( Graphics g, int x, int y, int row, int len ) {
        if ( row >= rowCount ) {
            System.out.println( "超过字符串的行数" );
            return;
        }
        // 普通文本
        g.setColor( textColor );
        for ( int i = 0; i < lineCount; i++ ) {
            segment = ( int[] ) lines.elementAt( i );
            if ( segment[ 3 ] > row ) {
                break;
            } else if ( segment[ 3 ] == row ) {
                // A run starting past the limit ends the scan, so it and every later run on the
                // row are skipped.
                if ( segment[ 0 ] > lineBounds[ 0 ][ row ] + len ) {
                    break;
                } else if ( segment[ 0 ] + segment[ 1 ] - lineBounds[ 0 ][ row ] > len ) {
                    // With a row start of 10 and len 5, a run at 12 of length 6 ends 8 past the
                    // row start, more than 5, so only 10+5-12 = 3 characters, indices 12 to 14,
                    // are drawn.
                    g.drawSubstring( text, segment[ 0 ], lineBounds[ 0 ][ row ] + len - segment[ 0 ], x + segment[ 2 ], y, 0 );
                } else {
                    g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + segment[ 2 ], y, 0 );
                }
            }
        }
        // 高亮文本
        g.setColor( highlightColor );
        for ( int i = 0; i < highlightLineCount; i++ ) {
            segment = ( int[] ) highlightLines.elementAt( i );
            if ( segment[ 3 ] > row ) {
                break;
            } else if ( segment[ 3 ] == row ) {
                if ( segment[ 0 ] > lineBounds[ 0 ][ row ] + len ) {
                    break;
                } else if ( segment[ 0 ] + segment[ 1 ] - lineBounds[ 0 ][ row ] > len ) {
                    g.drawSubstring( text, segment[ 0 ], lineBounds[ 0 ][ row ] + len - segment[ 0 ], x + segment[ 2 ], y, 0 );
                } else {
                    g.drawSubstring( text, segment[ 0 ], segment[ 1 ], x + segment[ 2 ], y, 0 );
                }
            }
        }
    }

    /**
     * Clears both vectors and rescans from startIndex. width is the pixel width of the current row
     * so far and lastWidth is where the current run starts in it; a '#' keeps width so the next
     * run continues on the same row, while '/' and wrapping reset both to zero. Marker characters
     * are skipped, never drawn, but stay counted in the indices.
     */
    void layout() {
        // 初始化
        lines.removeAllElements();
        highlightLines.removeAllElements();
        // For "ab#cd#e" from index 0 with room to spare this yields normal run {0,2,0,0},
        // highlighted run {3,2,width of "ab",0} and normal run {6,1,width of "abcd",0}, all on row
        // 0, with rowCount 1.
        int
            len = text.length(),
            start = startIndex,
            i = startIndex,
            width = 0,
            lastWidth = 0;
        rowCount = 0;
        lineCount = 0;
        int flag = 0;
        highlightLineCount = 0;
        // '/'换行，'#'在普通文本与高亮文本之间切换
        while ( true ) {
            if ( flag != 1 ) { // 普通文本
                if ( i < len ) {
                    // 换行符
                    if ( text.charAt( i ) == '/' ) {
                        lines.addElement( new int[]{
                                         start, i - start, lastWidth, rowCount
                        } );
                        rowCount++;
                        lineCount++;
                        start = i + 1;
                        // i is set one before start because the i++ at the end of the branch moves
                        // it onto start.
                        i = start - 1;
                        width = 0;
                        lastWidth = 0;
                    }
                    // 高亮切换符
                    else if ( text.charAt( i ) == '#' ) {
                        lines.addElement( new int[]{
                                         start, i - start, lastWidth, rowCount
                        } );
                        lineCount++;
                        start = i + 1;
                        i = start - 1;
                        flag = 1;  // 转到高亮文本
                        // width is kept, so the run that follows is placed right after this one on
                        // the same row.
                        lastWidth = width;
                    } else {
                        int charWidth = font.charWidth( text.charAt( i ) );
                        // When the next character would overflow maxWidth, the row is closed
                        // before it and scanning resumes at that same character on the next row.
                        // A character wider than maxWidth stands alone on an empty row.
                        if ( width > 0 && ( width + charWidth ) > maxWidth ) {
                            lines.addElement( new int[]{
                                             start, i - start, lastWidth, rowCount
                            } );
                            rowCount++;
                            lineCount++;
                            start = i;
                            i = start - 1;
                            width = 0;
                            lastWidth = 0;
                        } else {
                            width += charWidth;
                        }
                    }
                    i++;
                } else {
                    // 追加最后一行
                    lines.addElement( new int[]{
                                     start, len - start, lastWidth, rowCount
                    } );
                    // A text ending in '/' still gets a final empty run here: "ab/" gives
                    // {0,2,0,0} and {3,0,0,1}, so rowCount is 2.
                    rowCount++;
                    lineCount++;
                    break;
                }
            } else { // 高亮文本
                if ( i < len ) {
                    // A '/' inside highlighted text ends the row but leaves flag at 1, so the next
                    // row keeps the highlight until a '#'.
                    if ( text.charAt( i ) == '/' ) {
                        highlightLines.addElement( new int[]{
                                                start, i - start, lastWidth, rowCount
                        } );
                        rowCount++;
                        highlightLineCount++;
                        start = i + 1;
                        i = start - 1;
                        width = 0;
                        lastWidth = 0;
                    } else if ( text.charAt( i ) == '#' ) {
                        highlightLines.addElement( new int[]{
                                                start, i - start, lastWidth, rowCount
                        } );
                        highlightLineCount++;
                        start = i + 1;
                        i = start - 1;
                        flag = 0;  // 转回普通文本
                        lastWidth = width;
                    } else {
                        int charWidth = font.charWidth( text.charAt( i ) );
                        // Same wrapping rule as for normal text: the overflowing character is
                        // rescanned as the first one of the next row.
                        if ( width > 0 && ( width + charWidth ) > maxWidth ) {
                            highlightLines.addElement( new int[]{
                                                    start, i - start, lastWidth, rowCount
                            } );
                            rowCount++;
                            highlightLineCount++;
                            start = i;
                            i = start - 1;
                            width = 0;
                            lastWidth = 0;
                        } else {
                            width += charWidth;
                        }
                    }
                    i++;
                } else { // 最后一行
                    highlightLines.addElement( new int[]{
                                            start, len - start, lastWidth, rowCount
                    } );
                    rowCount++;
                    highlightLineCount++;
                    break;
                }
            }
        }
        // 计算各行的字符范围
        lineBounds = new int[ 2 ][ rowCount ];
        // 求各行起始字符索引
        for ( i = 1; i < lineCount; i++ ) {
            // Keeps the smallest start index among the row's runs, reading 0 as not yet set.
            if ( lineBounds[ 0 ][ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ] > ( ( int[] ) lines.elementAt( i ) )[ 0 ] || lineBounds[ 0 ][ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ] == 0 ) {
                lineBounds[ 0 ][ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ] = ( ( int[] ) lines.elementAt( i ) )[ 0 ];
            }
        }
        for ( i = 1; i < highlightLineCount; i++ ) {
            if ( lineBounds[ 0 ][ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ] > ( ( int[] ) highlightLines.elementAt( i ) )[ 0 ] || lineBounds[ 0 ][ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ] == 0 ) {
                lineBounds[ 0 ][ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ] = ( ( int[] ) highlightLines.elementAt( i ) )[ 0 ];
            }
        }
        // Row 0 begins at startIndex whatever the loops above found.
        lineBounds[ 0 ][ 0 ] = startIndex;
        // 求各行字符跨度和宽度
        lineWidths = new int[ rowCount ];
        for ( i = 0; i < lineCount; i++ ) {
            // A row's span is its farthest run end minus its start, so markers between runs count;
            // for "ab#cd#e" the runs end at 2, 5 and 7, giving row 0 a span of 7.
            if ( lineBounds[ 1 ][ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ] < ( ( int[] ) lines.elementAt( i ) )[ 0 ] + ( ( int[] ) lines.elementAt( i ) )[ 1 ] - lineBounds[ 0 ][ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ] ) {
                lineBounds[ 1 ][ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ] = ( ( int[] ) lines.elementAt( i ) )[ 0 ] + ( ( int[] ) lines.elementAt( i ) )[ 1 ] - lineBounds[ 0 ][ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ];
            }
            // Widths add only each run's own substring width, so marker characters add nothing:
            // row 0 of "ab#cd#e" is as wide as "abcde".
            lineWidths[ ( ( int[] ) lines.elementAt( i ) )[ 3 ] ] += font.substringWidth( text, ( ( int[] ) lines.elementAt( i ) )[ 0 ], ( ( int[] ) lines.elementAt( i ) )[ 1 ] );
        }
        for ( i = 0; i < highlightLineCount; i++ ) {
            if ( lineBounds[ 1 ][ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ] < ( ( int[] ) highlightLines.elementAt( i ) )[ 0 ] + ( ( int[] ) highlightLines.elementAt( i ) )[ 1 ] - lineBounds[ 0 ][ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ] ) {
                lineBounds[ 1 ][ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ] = ( ( int[] ) highlightLines.elementAt( i ) )[ 0 ] + ( ( int[] ) highlightLines.elementAt( i ) )[ 1 ] - lineBounds[ 0 ][ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ];
            }
            lineWidths[ ( ( int[] ) highlightLines.elementAt( i ) )[ 3 ] ] += font.substringWidth( text, ( ( int[] ) highlightLines.elementAt( i ) )[ 0 ], ( ( int[] ) highlightLines.elementAt( i ) )[ 1 ] );
        }
    }


}
