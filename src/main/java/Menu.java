/*
 * Builds and runs the game's menu screens on a 176x208 display. setMenu fills strings, with index
 * 0 as the title and 1..strN as the rows. The text comes either from computed high-score lines or
 * from a /Menu.bin record that points into canvas.messages. update turns key presses into
 * selection moves, menu switches or integer codes for the caller, and paint draws the title, rows
 * and soft-key labels while easing scroll toward drawOffset. The volatile drawing flag is raised
 * during paint, and setMenu spins until it clears before rewriting strings.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {
  private final int SCREEN_W = 176;
  private final int SCREEN_H = 208;
  private final int FW = SCREEN_W / 2; // Half the screen width
  /**
   * Pixel width that each padded high-score line is stretched to.
   */
  private final int MAX_W = 140;
  private final int SCROLL_SPEED = 6;
  private final int MAX_STRINGS = 80;
  private final int DEFAULT_TEXT_COLOR = 0x20ff20;
  private final int SELECTED_TEXT_COLOR = 0xffff00;
  private final int TEXT_H = 11;
  private final int TITLE_H = 16;
  private final int TITLE_TEXT_Y = 20;
  private final int MIDDLE_TOP = 32;

  private final int MIDDLE_BOTTOM = 188;
  private final int MIDDLE_HEIGHT = MIDDLE_BOTTOM - MIDDLE_TOP;

  /**
   * Row height per menuStyle, which also indexes font: style 0 uses the title font, style 1 the
   * small font.
   */
  private final int[] TITLE_HEIGHT = {
      TITLE_H, TEXT_H
  };

  /**
   * Vertical step between rows per style (16 or 10 px); update scrolls by it and paint spaces
   * lines by it.
   */
  private final int[] OFFSETS = {
      TITLE_H, TEXT_H - 1
  };

  Font[] font = new Font[2];

  GameCanvas canvas = null;
  int menuStyle, selected, strN, menuType;

  String[] strings = new String[MAX_STRINGS];

  /**
   * menuID starts at 10, outside the ids 0 to 6 below, so the first setMenu call always counts as
   * a change and resets the state.
   */
  int drawOffset, scroll, menuID = 10, lastMenu;

  final int menu_Main = 0, menu_Settings = 1, menu_Help = 2,
      menu_About = 3, menu_Pause = 4, menu_Mission = 5,
      menu_HighScores = 6;

  /**
   * Raised by paint for the whole draw, so that setMenu does not clear strings while a frame is
   * being drawn.
   */
  volatile boolean drawing = false;

  byte[] b = new byte[1];
  byte[] d = new byte[2];

  // characters of the menu string being built
  char[] charBuffer = new char[900];

  public Menu(GameCanvas c) {
    canvas = c;

    font[0] = canvas.titleFont;
    font[1] = canvas.smallFont;
  }

  /**
   * setMenu reads only the first five label/score pairs.
   */
  static String[] labels = {
      "Hawk..", "Lynx..",
      "Owl...", "Falcon", "Wolf..", "a"
  };

  static int[] scores = {
      30000, 25000,
      20000, 15000, 10000, 0
  };

  public void setMenu(int mID) {

    canvas.sound.play(2);

    while (drawing) {}

    // Calling with the current id, as the settings toggle does, keeps selection and scroll. A new
    // id is remembered in lastMenu for the back key, and every string is cleared.
    if (mID != menuID) {
      lastMenu = menuID;
      menuID = mID;
      scroll = 0;
      drawOffset = 0;
      selected = 0;
      for (int i = 0; i < MAX_STRINGS; i++) {
        strings[i] = null;
      }
      System.gc();
    }

    if (mID == menu_HighScores) {
      strings[0] = canvas.messages[72];
      menuStyle = 0;

      int n;
      // Only these first 40 slots hold dots; they are the supply used for padding.
      for (int i = 0; i < 40; i++) {
        charBuffer[i] = '.';
      }

      for (int i = 0; i < 5; i++) {
        n = font[menuStyle].stringWidth(labels[i] + scores[i]);
        // Dots are added until the line reaches MAX_W. For example, if label plus score is 100 px
        // wide and a dot is 3 px, 13 dots give 139, which is under 140, so the loop stops at 14
        // dots (142).
        if (n < MAX_W) {
          // pad with dots up to the full width
          int dots = 1;
          while (font[menuStyle].charsWidth(charBuffer, 0, dots) + n <
                 MAX_W) {
            dots++;
          }
          strings[i + 1] = labels[i] + new String(charBuffer, 0, dots) +
              scores[i];
        }
        else {
          strings[i + 1] = labels[i] + scores[i];
        }
      }

      strN = 5;
      selected = 0;
      menuType = 2; // text menu
      return;
    }

    InputStream is = null;

    try {
      is = getClass().getResourceAsStream("/Menu.bin");

      // The file starts with a table of 2-byte entries per menu id. For mID 3, bytes 6 and 7 are
      // read low byte first, and that value is skipped from the position after them to reach the
      // record.
      is.skip(mID * 2);
      is.skip((is.read()) + (is.read() << 8));

      // A record holds four fields: a one-digit type, a one- or two-digit row count, a one-digit
      // style and a one- or two-digit message index, each ending in a backslash.
      menuType = is.read() - '0';
      is.read(b);
      if (b[0] != '\\') {
        return;
      }

      strN = is.read() - '0';
      is.read(b);
      if (b[0] == '\\') {
      }
      else {
        // A second digit means a two-digit count; "12" becomes 1*10+2 = 12, and the backslash
        // after it is consumed next.
        strN *= 10;
        strN += b[0] - '0';
        is.read(b); // read the \ symbol
      }

      menuStyle = is.read() - '0';
      is.read(b);
      if (b[0] != '\\') {
        return;
      }

      int msgIndex = is.read() - '0';
      is.read(b);
      if (b[0] == '\\') {
      }
      else {
        msgIndex *= 10;
        msgIndex += b[0] - '0';
        is.read(b); // read the \ symbol
      }

      System.out.println("Menu type=" + menuType + "  Strings num=" +
                         this.strN + "  MenuStyle=" + menuStyle +
                         "  strN=" + msgIndex);

      // i walks canvas.messages[msgIndex] across all segments. Each segment ends with '/', and
      // segment j becomes strings[j], where j 0 is the title.
      int i = 0, n = 0;

      for (int j = 0; j < this.strN; j++) {
        n = 0;
        char ch = canvas.messages[msgIndex].charAt(i++);
        // If a segment has no closing '/', charAt runs off the end; the exception is caught and
        // the characters gathered so far are kept.
        try {
          while (ch != '/') {
            charBuffer[n] = ch;
            n++;
            ch = canvas.messages[msgIndex].charAt(i++);
          }
        }
        catch (Exception e) {
          System.out.println("n=" + n + "      " + e);
        }

        // menu type 4: the second string is wrapped into several lines
        if (menuType == 4 && j == 1) {

          // The text is cut into lines that fit the screen, and '&' forces a break. Lines go into
          // strings from index 1, overwriting rows so that the title stays.
          boolean moreLines = true;
          int textLength, lineStart, lineLength;

          textLength = n; // length of the text
          lineStart = 0;
          lineLength = 0;
          n = 1;
          int lineIndex = 1;

          while (moreLines) {

            // n grows until the next space or '&', so each candidate line ends on a word boundary.
            while (charBuffer[lineStart + n] != ' ' &&
                   charBuffer[lineStart + n] != '&') {
              n++;
            }

            // lines on the mission screen are narrower
            if ( ( (menuID != menu_Mission &&
                    font[menuStyle].charsWidth(charBuffer, lineStart, n) <=
                    SCREEN_W) ||
                  font[menuStyle].charsWidth(charBuffer, lineStart, n) <=
                  (SCREEN_W - 30)) &&
                charBuffer[lineStart + n] != '&') {
              // The line still fits (176 px, or 146 px on the mission screen) and no '&' was hit,
              // so this break is kept and the scan goes past it.
              lineLength = n;
              n++;
            }
            else {
              // The line is too wide or a break is forced, so the text up to the last kept break
              // is emitted as the next line.
              if (charBuffer[lineStart + n] == '&') {
                lineLength = n;
              }
              if (charBuffer[lineStart] == '&') {
                lineStart++;
                lineLength--;
              }
              System.out.println("Creating string");
              System.out.println("strn=" + lineIndex + "   bg=" + lineStart + "  sm=" + lineLength +
                                 "  n=" + textLength);
              strings[lineIndex] = new String(charBuffer, lineStart, lineLength);
              n = 1;
              // The next line begins at the break character; a leading '&' is skipped either here
              // or when that line is cut.
              lineStart += lineLength;
              if (charBuffer[lineStart + n] == '&') {
                lineStart++;
              }
              lineLength = 1;
              lineIndex++; // the number of created string
              System.out.println("Created");
            }
            // When the scan reaches the text end, the rest becomes the last line. strN takes
            // lineIndex, j is pushed past its bound to stop segment parsing, and the screen
            // becomes a type-2 text page.
            if (lineStart + n >= textLength) { // last substring, no more spaces
              if (charBuffer[lineStart] == '&') {
                lineStart++;
              }
              strings[lineIndex] = new String(charBuffer, lineStart, n - 1);
              lineIndex++;
              moreLines = false;

              this.strN = lineIndex; // total strings
              j = this.strN + 2; // exit the j loop
              menuType = 2; // make it text menu
            }
          } // end of entering text loading
        }
        else {
          strings[j] = new String(charBuffer, 0, n);
        }

        System.gc();
      }

      System.gc();
      // strN ends as the row count after the title, because paint draws strings[line + 1]. Four
      // segments give 3; wrapping into 5 lines gives lineIndex 6, then 5.
      this.strN--;

      // Settings rows 1 and 2 get messages[13] or [14] appended from soundFlags[0] and [1], which
      // update toggles by the same selected index.
      if (menuID == menu_Settings) {
        for (int i2 = 0; i2 < 2; i2++) {
          n = i2 + 1;
          strings[n] += GameCanvas.soundFlags[i2] ?
              canvas.messages[13] :
                        canvas.messages[14];
        }
      }

      System.gc();
    }
    catch (Exception e) {
      System.out.println(e);
    }
    finally {
      try {
        is.close();
      }
      catch (Exception e) {}
    }

    // Mission text is left-aligned at x 1; every other menu is centred on FW.
    if (menuID == menu_Mission) {
      textAnchor = Graphics.TOP | Graphics.LEFT;
      textX = 1;
    }
    else {
      textAnchor = Graphics.TOP | Graphics.HCENTER;
      textX = FW;
    }

    // Both cooldowns must count down to zero before update reacts, so the key that opened this
    // menu does not act on it at once.
    canvas.keyCooldown = 10;
    canvas.cooldown = 4;
  }

  /**
   * Returns 0 when the caller has nothing to do. Otherwise it returns 100 for back on pause, 1 on
   * leaving settings, 10 for confirm on the mission screen, 11 for main/pause row 1, or 999 for
   * row 6.
   */
  public int update() {
    if (canvas.anyKeyDown) {
      // Key code -7 goes back on every menu type except 0.
      if (canvas.lastKeyCode == -7 && menuType != 0 &&
          canvas.keyCooldown == 0) {
        canvas.keyCooldown = 10;
        if (menuID == menu_Pause) {
          return 100;
        }
        else {
          // back to the previous menu
          setMenu(lastMenu);
          // setMenu has just stored the menu being left in lastMenu, so this returns 1 exactly
          // when leaving settings.
          if (lastMenu == menu_Settings) {
            return 1;
          }
        }
      }
      // Confirm keys act on selectable menus, and also on the mission screen even though it is a
      // text page.
      if ( (canvas.lastKeyCode == -6 || canvas.lastKeyCode == '5' ||
            (canvas.lastKeyCode == -5)) &&
          ( (menuType != 2) || (menuID == menu_Mission)) &&
          canvas.keyCooldown == 0) {

        canvas.keyCooldown = 10;
        // menu action
        if (menuID == menu_Settings) {
          GameCanvas.soundFlags[selected] ^= true; // toggle the selected flag, refresh menu
          if (!GameCanvas.soundFlags[0]) {
            canvas.sound.stop();
          }
          setMenu(menuID);
        }
        if (menuID == menu_Mission) {
          return 10;
        }
        else
        if (menuID == menu_Pause || menuID == menu_Main) {
          // Row 0 opens the mission screen, 2 opens high scores, and rows 3 to 5 open menu ids 1
          // to 3.
          if (selected == 0) {
            setMenu(menu_Mission);
          }
          else {
            if (selected == 1) {
              return 10 + selected;
            }
            else
            if (selected == 2) {
              setMenu(menu_HighScores);
            }
            else if (selected < 6) {
              setMenu(selected - 2);
            }
            else if (selected == 6) {
              return 999;
            }
          }
        }
      }

      // menu selection
      boolean done = false;

      if ( (canvas.lastKeyCode == -2 || canvas.lastKeyCode == '8') &&
          canvas.cooldown == 0) {
        canvas.cooldown = 4;
        if (menuType != 2) {
          if (selected < strN - 1) {
            selected++;
            // When the new row's centre would pass MIDDLE_BOTTOM, the view shifts one row. For
            // style 1 the centre is 48 + (selected+1)*10, which first exceeds 188 at selected 14.
            if ( (MIDDLE_TOP + TITLE_HEIGHT[menuStyle] +
                  (selected + 1) * OFFSETS[menuStyle] +
                  drawOffset + OFFSETS[menuStyle] / 2) >
                MIDDLE_BOTTOM) {
              drawOffset -= OFFSETS[menuStyle];
            }
          }

        }
        else {
          // On text pages, selected is a hidden cursor. It keeps advancing until one scroll step
          // happens or the end is reached, so each press moves the text one row.
          done = false;
          while (!done) {
            if (selected < strN - 1) {
              selected++;
              if ( (MIDDLE_TOP + TITLE_HEIGHT[menuStyle] +
                    (selected + 1) * OFFSETS[menuStyle] +
                    drawOffset + OFFSETS[menuStyle] / 2) >
                  MIDDLE_BOTTOM) {
                drawOffset -= OFFSETS[menuStyle];
                done = true;
              }
            }
            else {
              done = true;
            }
          }

        }
      }

      if ( (canvas.lastKeyCode == -1 || canvas.lastKeyCode == '2') &&
          canvas.cooldown == 0) { // up
        canvas.cooldown = 4;
        if (menuType != 2) {
          if (selected > 0) {
            selected--;
            // Mirrors the down test: the view scrolls back one row once the row above the
            // selection would sit above MIDDLE_TOP.
            if ( (MIDDLE_TOP + TITLE_HEIGHT[menuStyle] +
                  (selected - 1) * OFFSETS[menuStyle] +
                  drawOffset + OFFSETS[menuStyle] / 2) <
                MIDDLE_TOP) {
              drawOffset += OFFSETS[menuStyle];
            }
          }
        }
        else {
          done = false;
          while (done == false) {
            if (selected > 0) {
              selected--;
              if ( (MIDDLE_TOP + TITLE_HEIGHT[menuStyle] +
                    (selected - 1) * OFFSETS[menuStyle] +
                    drawOffset + OFFSETS[menuStyle] / 2) <
                  MIDDLE_TOP) {
                drawOffset += OFFSETS[menuStyle];
                done = true;
              }
            }
            else {
              done = true;
            }
          }

        }
      }

    }

    return 0;
  }

  public void paint(Graphics g) {
    // A frame that starts while another is drawing is skipped.
    if (drawing) {
      return;
    }

    drawing = true;

    // scroll follows drawOffset by 6 px per frame without overshooting; drawOffset -10 from scroll
    // 0 gives -6 and then -10.
    if (drawOffset > scroll) {
      scroll += SCROLL_SPEED;
      if (drawOffset < scroll) {
        scroll = drawOffset;
      }
    }
    else
    if (drawOffset < scroll) {
      scroll -= SCROLL_SPEED;
      if (drawOffset > scroll) {
        scroll = drawOffset;
      }
    }

    // draw-----------------------------------------
    g.setClip(0, 0, SCREEN_W, SCREEN_H);

    g.setColor(DEFAULT_TEXT_COLOR);

    // menu buttons (back, ok)
    g.setFont(GameCanvas.smallFont);
    // Text pages show no left label, and type 0 shows no right label.
    if (menuType != 2) {
      g.drawString(canvas.messages[15], 2, SCREEN_H - TITLE_H + 5, 0);
    }
    if (menuType > 0) {
      g.drawString(canvas.messages[16],
                   SCREEN_W - 30,
                   SCREEN_H - TITLE_H + 5, 0);

    }

    if (menuID == menu_Mission) {
      g.drawString(canvas.messages[69],
                   2,
                   SCREEN_H - TITLE_H + 5, 0);
    }

    g.setColor(SELECTED_TEXT_COLOR);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

    // When GameCanvas.randomInt(1) gives 0, the title offset drifts, held within ±6 px on each
    // axis.
    if (GameCanvas.randomInt(1) == 0) {
      wobble_x += GameCanvas.randomInt(3) - 1;
      if (wobble_x < -6) {
        wobble_x = -6;
      }
      else if (wobble_x > 6) {
        wobble_x = 6;
      }
      wobble_y += GameCanvas.randomInt(3) - 1;
      if (wobble_y < -6) {
        wobble_y = -6;
      }
      else if (wobble_y > 6) {
        wobble_y = 6;
      }
    }

    // TITLE--------------------------------------
    g.setColor(128, 128, 0);
    // The title is drawn three times, dim at full wobble, brighter at half wobble and bright at
    // rest, so the copies form a moving shadow.
    g.drawString(strings[0], FW + wobble_x, TITLE_TEXT_Y - TITLE_HEIGHT[0] +
                 wobble_y, Graphics.TOP | Graphics.HCENTER);
    g.setColor(198, 198, 0);
    g.drawString(strings[0], FW + (wobble_x >> 1), TITLE_TEXT_Y -
                 TITLE_HEIGHT[0] + (wobble_y >> 1), Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xffffff00);
    g.drawString(strings[0], FW, TITLE_TEXT_Y -
                 TITLE_HEIGHT[0], Graphics.TOP | Graphics.HCENTER);

    // MIDDLE--------------------------------------
    g.setClip(0, MIDDLE_TOP, SCREEN_W, MIDDLE_HEIGHT);
    g.setFont(font[menuStyle]);

    int textWidth;

    int lineY;
    int line, topY;
    // Rows start below the title band, shifted by scroll, and stop once they pass MIDDLE_BOTTOM.
    lineY = MIDDLE_TOP + TITLE_HEIGHT[menuStyle] + scroll;
    line = 0;
    topY = MIDDLE_TOP - TITLE_HEIGHT[menuStyle];

    while (line < strN && lineY <= MIDDLE_BOTTOM) {
      // Rows scrolled above topY are skipped but still counted, so line stays equal to the row
      // index compared with selected.
      if (lineY > topY) {
        if (line == selected && menuType != 2) {
              // The selected row gets a translucent rounded box, centred on FW and padded 10 px on
              // each side, with white text.
              GameCanvas.directGraphics.setARGBColor(0x60505050);
          textWidth = font[menuStyle].stringWidth(strings[line + 1]);
          g.fillRoundRect(FW - (textWidth>>1) - 10, lineY - 2, textWidth + 20, TITLE_HEIGHT[menuStyle], 8, 8); //20 is free space around the border
          g.setColor(0xffffff);
        }
        else {
          g.setColor(DEFAULT_TEXT_COLOR);
        }
        g.drawString(strings[line + 1], textX, lineY, textAnchor);
      }

      line++;
      lineY += OFFSETS[menuStyle];
    }

    // On text pages, arrows show whether the hidden cursor can still move down or up.
    if (menuType == 2) { // scroll signs (for text menu)
      g.setClip(0, 0, SCREEN_W, SCREEN_H);
      g.setColor(DEFAULT_TEXT_COLOR);
      if (selected < strN - 1) {
        g.drawLine(FW - 5, MIDDLE_BOTTOM + 12, FW + 5, MIDDLE_BOTTOM + 12);
        g.drawLine(FW - 5, MIDDLE_BOTTOM + 12, FW, MIDDLE_BOTTOM + 16);
        g.drawLine(FW + 5, MIDDLE_BOTTOM + 12, FW, MIDDLE_BOTTOM + 16);
      }
      if (selected > 0) {
        g.drawLine(FW - 5, MIDDLE_TOP - 4, FW + 5, MIDDLE_TOP - 4);
        g.drawLine(FW - 5, MIDDLE_TOP - 4, FW, MIDDLE_TOP - 8);
        g.drawLine(FW + 5, MIDDLE_TOP - 4, FW, MIDDLE_TOP - 8);
      }
    }
    drawing = false;
  }

  int textX, textAnchor;
  int wobble_x = 0, wobble_y = 0;

}
