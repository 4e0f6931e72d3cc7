import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that paints the game screen; screenState decides which backdrop, actors and texts appear.
 * Layers are painted back to front, so a layer painted later covers the ones painted before it.
 */
public class GameCanvas
  extends Canvas
  implements Runnable, GameConstants
{
  static boolean pauseVariant = false;
  int level;
  int stage;
  Vector sprites;
  int flashFrame = 0;
  private boolean showGameStart;
  Image logoImage;
  byte screenState = 18;
  private int pauseIndex;
  private boolean confirmReturnMenu;
  private boolean saveDone;
  private boolean showHelp;
  private TextBox helpText;
  private TextBox itemText;
  private boolean confirmSave;
  private TextBox taskText;
  Camera camera;
  private Sprite effectSprite;
  private Image[] portraits;
  Sprite backdropSprite;
  Image dialogImage;
  int cursorX;
  int cursorY;
  private int backdropFrameA;
  private int backdropFrameB;
  private boolean transitionActive;
  private boolean overlayActive;
  private boolean showHidden;
  private boolean showMarked;
  private boolean flashVisible;
  private boolean flashKeep;
  private int transitionOffset = 10;
  boolean popupActive;
  int subStage;
  private int[] taskStates = new int[5];
  private int selectedTask;
  private boolean effectActive;
  private int effectFrame;
  private Sprite uiSprite;
  private boolean panelVisible;
  private boolean pauseVisible;
  private int panelPage;
  private int panelIndex;
  private boolean overviewMode;
  private String timeText;
  private int selColumn;
  private int selRow;
  private int markedActorIndex;
  private int[][] stats;
  TextBox[] floatingTexts;
  
  /**
   * Paints one full frame in this order: map, backdrop base, actors, backdrop top, floating texts,
   * HUD corners, overlay, panel, pause dialogs, popup, effect, logo, transition. It also advances
   * several animation counters, so each call moves those animations on by one step.
   */
  private void paintFrame(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    // Start from a full-screen clip. The clipRect calls below only narrow it.
    g.setClip(0, 0, 240, 320);
    camera.draw(g);
    if (screenState == 10)
    {
      // In state 10, static frame 5 is drawn under two animated layers, each with its own counter.
      // A counter goes back to 0 once it passes its animation's length.
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 5, 0, g);
      backdropSprite.drawAnimFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 0, backdropFrameA, 0, g);
      backdropSprite.drawAnimFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 1, backdropFrameB, 0, g);
      backdropFrameA += 1;
      backdropFrameB += 1;
      if (backdropFrameA > backdropSprite.frameTable[0].length) {
        backdropFrameA = 0;
      }
      if (backdropFrameB > backdropSprite.frameTable[1].length) {
        backdropFrameB = 0;
      }
      drawCharacters(g);
    }
    else if (screenState == 16)
    {
      backdropSprite.drawAnimFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 0, backdropFrameA, 0, g);
      backdropFrameA += 1;
      if (backdropFrameA > backdropSprite.frameTable[0].length) {
        backdropFrameA = 0;
      }
    }
    else
    {
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 1, 0, g);
    }
    if ((screenState == 7) && (subStage == 4) && (flashVisible))
    {
      // Clamping holds the strip on its last of 11 cells.
      if (flashFrame > 10) {
        flashFrame = 10;
      }
      // strip image of 11 frames, plus a mirrored copy below
      g.clipRect(cursorX, cursorY, logoImage.getWidth() / 11, 2 * logoImage.getHeight());
      // Shifting the image left by flashFrame cells puts that cell under the clip. With a
      // 220-pixel-wide image each cell is 20 px, so flashFrame 3 draws the image at cursorX - 60.
      g.drawImage(logoImage, cursorX - flashFrame % 11 * logoImage.getWidth() / 11, cursorY, 0);
      GraphicsUtil.drawRegion(g, logoImage, cursorX + (flashFrame % 11 + 1) * logoImage.getWidth() / 11, cursorY + 2 * logoImage.getHeight(), 0, 0, logoImage.getWidth(), logoImage.getHeight(), 3);
    }
    // Actors are updated before the draw loop, so each is drawn in its updated state.
    updateActors();
    for (int i = 0; i < sprites.size(); i++)
    {
      Actor actor = (Actor)sprites.elementAt(i);
      if (screenState == 5)
      {
        // In state 5 the selected task's state resets these animations on every frame, for every
        // actor with typeId 20 or 23.
        if ((taskStates[selectedTask] == 1) && (actor.typeId == 20)) {
          actor.setAnimState(8);
        }
        if ((taskStates[selectedTask] == 2) && (actor.typeId == 20)) {
          actor.setAnimState(0);
        }
        if ((taskStates[selectedTask] == 3) && (actor.typeId == 23)) {
          actor.setAnimState(4);
        }
      }
      if ((screenState == 6) || (screenState == 8) || (screenState == 9) || (screenState == 12) || (screenState == 16))
      {
        // Groups 1 and 2 are drawn only while showHidden is set.
        if (showHidden) {
          actor.draw(g);
        } else if ((actor.group != 1) && (actor.group != 2)) {
          actor.draw(g);
        }
      }
      else if (screenState == 7)
      {
        if (!overlayActive) {
          if (showHidden) {
            actor.draw(g);
          } else if ((actor.group != 1) && (actor.group != 2)) {
            actor.draw(g);
          }
        }
        // markedActorIndex ends up holding the index of the last group-4 actor in the Vector. It
        // is recorded even when overlayActive stops actors from being drawn.
        if ((actor.group == 4) && (subStage == 3)) {
          markedActorIndex = i;
        }
      }
      else if (screenState == 10)
      {
        // In state 10, showHidden adds groups 1 and 2 and showMarked adds group 4. Actors of any
        // other group are always drawn.
        if ((showHidden) && (showMarked)) {
          actor.draw(g);
        } else if ((showHidden) && (!showMarked)) {
          if (actor.group != 4) {
            actor.draw(g);
          }
        } else if ((!showHidden) && (showMarked)) {
          if ((actor.group != 1) && (actor.group != 2)) {
            actor.draw(g);
          }
        } else if ((!showHidden) && (!showMarked) && (actor.group != 1) && (actor.group != 2) && (actor.group != 4)) {
          actor.draw(g);
        }
      }
      else if (screenState == 11) {
        if (!overlayActive) {
          if (showHidden) {
            actor.draw(g);
          } else if ((actor.group != 1) && (actor.group != 2)) {
            actor.draw(g);
          }
        }
      } else {
        actor.draw(g);
      }
    }
    // Backdrop frame 0 goes after the actors so it lies over them. States 10 and 16 animate the
    // backdrop instead and skip this layer.
    if ((screenState != 10) && (screenState != 16)) {
      backdropSprite.drawFrame(camera.getMapWidth() / 2 + camera.getOffsetX(), camera.getMapHeight() + camera.getOffsetY(), 0, 0, g);
    }
    if ((screenState == 5) || (screenState == 6) || (screenState == 7) || (screenState == 13) || (screenState == 14) || (screenState == 15) || (screenState == 12) || (screenState == 11)) {
      // floatingTexts must hold at least 5 entries whenever one of these states is active.
      for (int i = 0; i < 5; i++) {
        floatingTexts[i].draw(g);
      }
    }
    uiSprite.drawFrame(0, 320, 27, 0, g);
    uiSprite.drawFrame(240, 320, 11, 0, g);
    if (overlayActive)
    {
      // Dims the whole screen with translucent black at alpha 0x55. It then shows one of three
      // cells of dialogImage, chosen by flashFrame % 3.
      GraphicsUtil.fillTranslucent(g, 0, 0, 240, 320, 0x55000000);
      g.clipRect(cursorX, cursorY, dialogImage.getWidth() / 3, dialogImage.getHeight());
      g.drawImage(dialogImage, cursorX - flashFrame % 3 * dialogImage.getWidth() / 3, cursorY, 0);
    }
    if (panelVisible) {
      if (showGameStart) {
        gameStart(g);
      } else {
        drawMainPanel(g);
      }
    }
    if (pauseVisible) {
      drawDialogs(g);
    }
    if (popupActive) {
      updateScene(g);
    }
    if (effectActive)
    {
      // The effect plays once. After the last frame of animation 3, the counter resets and the
      // effect switches off.
      effectSprite.drawAnimFrame(120, 160, 3, effectFrame, 0, g);
      effectFrame += 1;
      if (effectFrame >= effectSprite.frameTable[3].length)
      {
        effectFrame = 0;
        effectActive = false;
      }
    }
    if ((screenState == 8) && (flashVisible))
    {
      g.drawImage(logoImage, 120, 160, 3);
      // The logo stays for one frame only, unless flashKeep is set.
      if (!flashKeep) {
        flashVisible = false;
      }
    }
    if (transitionActive) {
      // Drawn last so the transition covers everything else.
      drawSlideTransition(g);
    }
  }
  
  /**
   * Wipe made of 20 columns, each 16 px wide. Each column's solid part starts 15 px higher than
   * the column to its left and runs to the bottom. Above it sit 7 shrinking blocks (14, 12 … 2 px)
   * that taper the edge. The offset grows 20 px per frame; past 560 the wipe ends and the offset
   * resets to 10. At offset 10, column 0's solid part starts at y 10 and column 19's at 10 - 285 =
   * -275.
   */
  private void drawSlideTransition(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    for (int j = 0; j < 20; j++)
    {
      int i = 14;
      for (int k = 1; k < 9; k++)
      {
        if (k == 8) {
          paramGraphics.fillRect(j * 16, transitionOffset - 15 * j, 16, 320 - (transitionOffset - 15 * j));
        } else {
          paramGraphics.fillRect(j * 16 + k, transitionOffset - 15 * j - i - k * k, 16 - k * 2, 16 - k * 2);
          i = i + 16 - k * 2;
        }
      }
    }
    transitionOffset += 20;
    if (transitionOffset > 560)
    {
      transitionActive = false;
      transitionOffset = 10;
    }
  }
  
  /**
   * Returns the local time as 24-hour HH:MM:SS; fields 11, 12 and 13 are Calendar.HOUR_OF_DAY,
   * MINUTE and SECOND. Single digits get a leading zero, so 9:5:7 becomes "09:05:07".
   */
  private String formatClock()
  {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    int i = calendar.get(11);
    int j = calendar.get(12);
    int k = calendar.get(13);
    String str1 = String.valueOf(i);
    String str2 = String.valueOf(j);
    String str3 = String.valueOf(k);
    if (str1.length() < 2) {
      str1 = new StringBuffer().append('0').append(str1).toString();
    }
    if (str2.length() < 2) {
      str2 = new StringBuffer().append('0').append(str2).toString();
    }
    if (str3.length() < 2) {
      str3 = new StringBuffer().append('0').append(str3).toString();
    }
    return new StringBuffer().append(str1).append(':').append(str2).append(':').append(str3).toString();
  }
  
  // align 0 draws digits rightwards from x, align 1 ends the number at x
  private void drawDigits(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Sprite paramSprite, int paramInt5, int paramInt6, Graphics paramGraphics)
  {
    // Values above 999999 show as 999999. Negative values match no range and draw nothing. Any
    // align other than 0 or 1 also draws nothing. paramInt5 is the sprite frame for digit 0, so
    // digit d uses frame paramInt5 + d, and paramInt6 is the spacing. For example, 345 with align
    // 1 at x 98 and spacing 6 draws 3, 4, 5 at x 86, 92, 98.
    if (paramInt1 > 999999) {
      paramInt1 = 999999;
    }
    if (paramInt4 == 0)
    {
      if ((paramInt1 >= 0) && (paramInt1 <= 9))
      {
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1, 0, paramGraphics);
      }
      else if ((paramInt1 >= 10) && (paramInt1 <= 99))
      {
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 100) && (paramInt1 <= 999))
      {
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 2, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 1000) && (paramInt1 <= 9999))
      {
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 / 1000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6, paramInt3, paramInt5 + paramInt1 % 1000 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 2, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 3, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 10000) && (paramInt1 <= 99999))
      {
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 / 10000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6, paramInt3, paramInt5 + paramInt1 % 10000 / 1000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 2, paramInt3, paramInt5 + paramInt1 % 1000 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 3, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 4, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 100000) && (paramInt1 <= 999999))
      {
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 / 100000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6, paramInt3, paramInt5 + paramInt1 % 100000 / 10000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 2, paramInt3, paramInt5 + paramInt1 % 10000 / 1000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 3, paramInt3, paramInt5 + paramInt1 % 1000 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 4, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 + paramInt6 * 5, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
    }
    else if (paramInt4 == 1) {
      if ((paramInt1 >= 0) && (paramInt1 <= 9))
      {
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1, 0, paramGraphics);
      }
      else if ((paramInt1 >= 10) && (paramInt1 <= 99))
      {
        paramSprite.drawFrame(paramInt2 - paramInt6, paramInt3, paramInt5 + paramInt1 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 100) && (paramInt1 <= 999))
      {
        paramSprite.drawFrame(paramInt2 - paramInt6 * 2, paramInt3, paramInt5 + paramInt1 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 1000) && (paramInt1 <= 9999))
      {
        paramSprite.drawFrame(paramInt2 - paramInt6 * 3, paramInt3, paramInt5 + paramInt1 / 1000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6 * 2, paramInt3, paramInt5 + paramInt1 % 1000 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 10000) && (paramInt1 <= 99999))
      {
        paramSprite.drawFrame(paramInt2 - paramInt6 * 4, paramInt3, paramInt5 + paramInt1 / 10000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6 * 3, paramInt3, paramInt5 + paramInt1 % 10000 / 1000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6 * 2, paramInt3, paramInt5 + paramInt1 % 1000 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
      else if ((paramInt1 >= 100000) && (paramInt1 <= 999999))
      {
        paramSprite.drawFrame(paramInt2 - paramInt6 * 5, paramInt3, paramInt5 + paramInt1 / 100000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6 * 4, paramInt3, paramInt5 + paramInt1 % 100000 / 10000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6 * 3, paramInt3, paramInt5 + paramInt1 % 10000 / 1000, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6 * 2, paramInt3, paramInt5 + paramInt1 % 1000 / 100, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2 - paramInt6, paramInt3, paramInt5 + paramInt1 % 100 / 10, 0, paramGraphics);
        paramSprite.drawFrame(paramInt2, paramInt3, paramInt5 + paramInt1 % 10, 0, paramGraphics);
      }
    }
  }
  
  private void drawBoard(int paramInt1, int paramInt2, Graphics paramGraphics)
  {
    // Overview lists three rows 87 px apart. Each pair of values is drawn as one ending at x 98
    // and one starting at x 110, so the two sit on either side of the same gap.
    if (overviewMode)
    {
      if (panelPage == 0) {
        for (int i = 0; i < 3; i++)
        {
          drawDigits(stats[i][3], 80, 70 + i * 87, 0, uiSprite, 12, 6, paramGraphics);
          drawDigits(stats[i][0], 98, 80 + i * 87, 1, uiSprite, 12, 6, paramGraphics);
          drawDigits(stats[i][32], 110, 80 + i * 87, 0, uiSprite, 12, 6, paramGraphics);
          drawDigits(stats[i][1], 98, 92 + i * 87, 1, uiSprite, 12, 6, paramGraphics);
          drawDigits(stats[i][33], 110, 92 + i * 87, 0, uiSprite, 12, 6, paramGraphics);
        }
      }
    }
    else
    {
      // stats rows need at least 36 columns, since index 35 is read here.
      if ((panelPage == 0) || (panelPage == 1))
      {
        drawDigits(stats[paramInt2][3], 80, 70, 0, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][0], 98, 80, 1, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][32], 110, 80, 0, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][1], 98, 92, 1, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][33], 110, 92, 0, uiSprite, 12, 6, paramGraphics);
      }
      if (panelPage == 0)
      {
        for (int i = 0; i < 3; i++)
        {
          drawDigits(stats[paramInt2][4 + i], 48, 150 + i * 37, 0, uiSprite, 12, 6, paramGraphics);
          drawDigits(stats[paramInt2][7 + i], 110, 150 + i * 18, 0, uiSprite, 12, 6, paramGraphics);
        }
        drawDigits(stats[paramInt2][10], 110, 204, 0, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][13], 110, 222, 0, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][2], 98, 274, 1, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][34], 110, 274, 0, uiSprite, 12, 6, paramGraphics);
      }
      if (panelPage == 1)
      {
        uiSprite.drawFrame(35, 157, 7 + paramInt2, 0, paramGraphics);
        drawDigits(stats[paramInt2][21], 80, 160, 0, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][22], 98, 176, 1, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][35], 110, 176, 0, uiSprite, 12, 6, paramGraphics);
        for (int i = 0; i < 3; i++)
        {
          drawDigits(stats[1][24 + i], 45, 235 + i * 22, 0, uiSprite, 12, 6, paramGraphics);
          drawDigits(stats[1][27 + i], 89, 235 + i * 22, 0, uiSprite, 12, 6, paramGraphics);
        }
        drawDigits(stats[1][30], 132, 257, 0, uiSprite, 12, 6, paramGraphics);
        uiSprite.drawFrame(14 + selColumn * 44, 232 + selRow * 22, 22, 0, paramGraphics);
      }
      if (panelPage == 2)
      {
        drawDigits(stats[paramInt2][21], 98, 66, 0, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][22], 98, 80, 1, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][35], 110, 80, 0, uiSprite, 12, 6, paramGraphics);
        drawDigits(stats[paramInt2][20], 34, 112, 0, uiSprite, 12, 6, paramGraphics);
        for (int i = 0; i < 6; i++) {
          // Six item rows 18 px apart. selRow chooses both the highlighted row and the description
          // below, so it must stay within 0..5 and within itemDescriptions[paramInt2].
          drawDigits(stats[paramInt2][14 + i], 118, 128 + i * 18, 0, uiSprite, 12, 6, paramGraphics);
        }
        uiSprite.drawFrame(18, 128 + selRow * 18, 22, 0, paramGraphics);
        itemText.setText(GameText.itemDescriptions[paramInt2][selRow], 120, 0);
        // Description text and border are drawn in yellow (0xFFFF00).
        itemText.textColor = 16776960;
        itemText.borderColor = 16776960;
        itemText.drawWithClipAligned(paramGraphics, 20, 245, 20, 250, 32, 0);
      }
    }
  }
  
  /**
   * Pause menu background depends on pauseVariant. Two markers flank the row at pauseIndex, with
   * rows 20 px apart. Each confirmation screen fills the screen with black, hiding the menu. Its
   * labels are anchored bottom-left (36) and bottom-right (40) at the softkey corners. saveDone
   * switches to the second message.
   */
  private void drawDialogs(Graphics paramGraphics)
  {
    if (!pauseVariant) {
      uiSprite.drawFrame(120, 160, 24, 0, paramGraphics);
    } else {
      uiSprite.drawFrame(120, 160, 23, 0, paramGraphics);
    }
    uiSprite.drawFrame(152, 147 + 20 * pauseIndex, 26, 2, paramGraphics);
    uiSprite.drawFrame(88, 147 + 20 * pauseIndex, 26, 0, paramGraphics);
    if (showHelp)
    {
      uiSprite.drawFrame(120, 160, 28, 0, paramGraphics);
      helpText.drawWithClipAligned(paramGraphics, 20, 70, 20, 70, 240, 0);
      paramGraphics.setColor(0);
      paramGraphics.drawString("\u8fd4\u56de", 236, 316, 40);
    }
    if (confirmSave)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 240, 320);
      paramGraphics.setColor(16777215);
      if (!saveDone)
      {
        paramGraphics.drawString("\u662f\u5426\u5b58\u6863", 120, 160, 17);
        paramGraphics.drawString("\u5426", 0, 316, 36);
        paramGraphics.drawString("\u662f", 240, 316, 40);
      }
      else
      {
        paramGraphics.setColor(16711680);
        paramGraphics.drawString("\u5b58\u50a8\u6210\u529f\uff01", 120, 160, 17);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString("\u8fd4\u56de", 240, 316, 40);
      }
    }
    if (confirmReturnMenu)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 240, 320);
      paramGraphics.setColor(16777215);
      if (!saveDone)
      {
        paramGraphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, 17);
        paramGraphics.drawString("\u5426", 0, 316, 36);
        paramGraphics.drawString("\u662f", 240, 316, 40);
      }
      else
      {
        paramGraphics.drawString("\u5b58\u50a8\u6210\u529f\uff01", 120, 160, 17);
        paramGraphics.drawString("\u8fd4\u56de", 240, 316, 40);
      }
    }
  }
  
  private void drawMainPanel(Graphics paramGraphics)
  {
    if (overviewMode)
    {
      uiSprite.drawAnimFrame(0, 160, 0, panelPage, 0, paramGraphics);
      if (panelPage == 0)
      {
        uiSprite.drawFrame(15, (panelIndex + 1) * 85, 10, 0, paramGraphics);
        paramGraphics.drawImage(portraits[panelIndex], 240 - portraits[panelIndex].getWidth() - 10, 64, 0);
        drawBoard(panelPage, panelIndex, paramGraphics);
      }
      else if (panelPage == 1)
      {
        // Task states 1 to 3 show a description: state 1 in white from entry 0, states 2 and 3 in
        // red from entry 3. The list line uses the entry matching the state, except state 3, which
        // uses entry 2. Task rows start 21 px below the title and are 21 px apart.
        if ((taskStates[selectedTask] == 1) || (taskStates[selectedTask] == 2) || (taskStates[selectedTask] == 3))
        {
          if (taskStates[selectedTask] == 1)
          {
            paramGraphics.setColor(16777215);
            taskText.setText(GameText.taskMessages[selectedTask][0], 120, 0);
          }
          else if ((taskStates[selectedTask] == 2) || (taskStates[selectedTask] == 3))
          {
            paramGraphics.setColor(16711680);
            taskText.setText(GameText.taskMessages[selectedTask][3], 120, 0);
          }
          if (taskStates[selectedTask] == 3) {
            paramGraphics.drawString(GameText.taskMessages[selectedTask][2], 29, 63 + (selectedTask + 1) * 21, 0);
          } else {
            paramGraphics.drawString(GameText.taskMessages[selectedTask][taskStates[selectedTask]], 29, 63 + (selectedTask + 1) * 21, 0);
          }
          taskText.drawWithClipAligned(paramGraphics, 25, 180, 20, 180, 130, 0);
        }
        paramGraphics.setColor(0);
        paramGraphics.drawString(GameText.stageTitles[level][stage], 29, 63, 0);
      }
    }
    else
    {
      if (panelPage == 2) {
        // Page 2 picks its background frame by panelIndex as well.
        uiSprite.drawAnimFrame(0, 160, 1, panelPage + panelIndex, 0, paramGraphics);
      } else {
        uiSprite.drawAnimFrame(0, 160, 1, panelPage, 0, paramGraphics);
      }
      // The portrait is drawn only on pages 0 to 2.
      if (panelPage < 3) {
        paramGraphics.drawImage(portraits[panelIndex], 240 - portraits[panelIndex].getWidth() - 10, 64, 0);
      }
      drawBoard(panelPage, panelIndex, paramGraphics);
    }
    paramGraphics.setColor(0);
    // Clock text and stats[1][31] are drawn on every page, centred on x 200.
    paramGraphics.drawString(timeText, 200, 205, 17);
    paramGraphics.drawString(String.valueOf(stats[1][31]), 200, 260, 17);
  }
}
