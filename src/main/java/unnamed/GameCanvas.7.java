package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font smallFont;
   public static Font largeFont;
   public static final int LAYOUT_CONSTANT;
   public Main midlet;
   public boolean running;
   public boolean paused;
   public boolean initialized;
   public boolean repaintPending;
   public static int state;
   public static int previousState;
   public static int[] counters;
   public static int gold;
   public static int maxSpareTroops;
   public static int spareTroops;
   public static boolean soundEnabled;
   public static int tick;
   public static int viewX;
   public static int viewY;
   public static Sprite playerSprite;
   public static Sprite cursorSprite;
   public static boolean dialogVisible;
   public static int dialogX;
   public static int dialogY;
   public static boolean battleMode;
   public static final String[] tabNames;
   public static int tabIndex;
   public static int offsetX;
   public static int offsetY;
   public static int turnCount;
   public int panelIndex;
   public int visibleRows = 5;
   public int rowHeight = largeFont.getHeight() + 2;
   public int columns = 3;
   public int listTop;
   public int listIndex;
   public Stats selectedGeneral;
   public static String[] messageLines;
   public static String[] helpLines;
   public static int scrollX;
   public static int scrollY;
   public static int messageIndex;
   public static int messageCount;
   public String[] weaponNames = {"混沌之刃", "放逐之斧", "欲望之枪", "审判之拳"};
   public String[] weaponStatLabels = {"等级", "攻击力", "经验", "升级"};
   public int[] weaponCosts = {1000, 1000, 5000, 10000};
   public static Frame frame;
   public byte direction;
   public int cursorX;
   public int cursorY;
   public int cursorStep;
   public Piece[] pieces;
   public int pieceCount;
   public int maxPieces = 4;
   public int pieceIndex;
   public int pieceTimer;
   public static String[] hintTexts;
   public static final int PROMPT_TEXT_Y;
   public static boolean shopFinished;
   public ItemList shopStock;
   public static byte selectedIndex;
   public static boolean shopOpen;
   public String[] menuLabels;
   public int lineSpacing;
   public static boolean itemListOpen;
   public Goods purchaseItem;
   public static int purchaseCount;
   public static int unitPrice;
   public static boolean purchaseOpen;
   public int scoutCost;
   public int restCost;
   public int barracksIndex;
   public static boolean barracksOpen;
   public String[] barracksOptions;
   public int[] digits;
   public int digitIndex;
   public String[] scoutPromptLines;
   public String[] scoutResultLines;
   public boolean scoutSuccess;
   public Stats scoutedGeneral;
   public String[] restPromptLines;
   public int chestCount;
   public int chestIndex;
   public static String itemDescription;
   public static int descriptionScroll;
   public static int descriptionScrollStart;
   public static ItemList inventory;
   public static ItemList activeList;
   public static Goods[] goods;
   public static Record[] missions;
   public static Stats[] generalTable;
   public static byte freeFaction;
   public static byte playerFaction;

   private static boolean useItem(Goods item, Stats[] targets) {
      if (item.kind == 2) {
         if (targets != null) {
            targets[0].defeated = false;
            targets[0].changeHp(item.hpDelta);
            targets[0].changeMp(item.mpDelta);
         }
      } else {
         if (targets != null) {
            if (item.hpDelta > 0) {
               if (targets.length <= 1) {
                  for(int i = 0; i < targets.length; ++i) {
                     if (!targets[i].defeated) {
                        targets[i].changeHp(item.hpDelta);
                     }
                  }
               } else {
                  targets[0].changeHp(item.hpDelta);
               }
            }

            if (item.mpDelta > 0) {
               if (targets.length <= 1) {
                  for(int i = 0; i < targets.length; ++i) {
                     if (!targets[i].defeated) {
                        targets[i].changeMp(item.mpDelta);
                     }
                  }
               } else {
                  targets[0].changeMp(item.mpDelta);
               }
            }
         }

         if (item.troopDelta > 0) {
            addSpareTroops(item.troopDelta);
         }
      }

      inventory.remove(item);
      getInstance().openItemPage(inventory.filterByTypes(new int[]{0, 1}), 3, 25);
      return true;
   }

   private static boolean obtainItem(int id, boolean notify) {
      if (notify) {
         showNotice(new StringBuffer("获得").append(new Goods(id).name).toString());
      }

      return inventory.addById(id);
   }

   private static boolean discardItem(int id) {
      return inventory.remove(inventory.findById(id));
   }

   private static void addGold(int delta) {
      gold += delta;
      if (gold > 99999999) {
         gold = 99999999;
      }

      if (gold < 0) {
         gold = 0;
      }

   }

   private static void addSpareTroops(int delta) {
      spareTroops += delta;
      if (spareTroops > maxSpareTroops) {
         spareTroops = maxSpareTroops;
      }

      if (spareTroops < 0) {
         spareTroops = 0;
      }

   }

   private void initGoods() {
      shopFinished = false;
      shopStock = new ItemList();

      for(int i = 0; i < goods.length; ++i) {
         if (goods[i].tier == 0) {
            shopStock.add(goods[i].createItem());
         }
      }

      selectedIndex = 0;
   }

   private static void finishShop() {
      shopFinished = true;
   }

   private static void openShop(int unusedX, int unusedY) {
      shopOpen = true;
      Main.canvas.enter((byte)28, 4, null);
   }

   private void closeShop() {
      shopOpen = false;
      finishShop();
      enter((byte)10, 2, null);
   }

   private void drawMenu(Graphics graphics) {
      drawWorld(graphics);
      int panelHeight = largeFont.getHeight() * 4;
      int panelY = (320 - panelHeight) / 2;
      drawPanel(graphics, loadImage(25), 60, panelY, 120, panelHeight, 0);
      int labelX = (240 - largeFont.stringWidth(menuLabels[0])) / 2;
      int labelY = panelY + 10;

      for(int i = 0; i < menuLabels.length; ++i) {
         drawLabel(graphics, menuLabels[i], labelX + 10, labelY + i * lineSpacing, 9991485, 16777215);
         if (selectedIndex == i) {
            graphics.drawImage(loadImage(75), labelX - 15, labelY + 2 + i * lineSpacing, 20);
         }
      }

      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
   }

   private void updateMenu() {
      if (isKeyPressedNow(2316)) {
         if (selectedIndex == 0) {
            selectedIndex = 1;
         } else {
            selectedIndex = 0;
         }
      } else if (isKeyPressedNow(64)) {
         closeShop();
      } else if (isKeyPressedNow(176)) {
         confirmMenu();
      }

   }

   private void confirmMenu() {
      itemListOpen = true;
      switch (selectedIndex) {
         case 0:
            openItemPage(shopStock, 3, 25);
            break;
         case 1:
            openItemPage(inventory, 3, 25);
      }

      enter((byte)32, 4, null);
   }

   private void cancelMenu() {
      itemListOpen = false;
      enter((byte)28, 2, null);
   }

   private void drawShop(Graphics graphics) {
      this.drawWorld(graphics);
      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
      graphics.translate(offsetX, offsetY);
      graphics.drawImage(loadImage(84), 0, 0, 20);
      drawLabel(graphics, selectedIndex == 0 ? "购买" : "售出", 76, 41, 9467251, 16777215);
      this.drawText(graphics, loadImage(77), (new StringBuffer()).append(gold).toString(), 105, 15, 5, 0);
      Goods[] slots = activeList.slots;
      int top = activeList.top;
      int count = activeList.count;
      int window = activeList.window;
      int index = activeList.index;
      if (count > 0) {
         drawHighlight(graphics, 22, 71 + index * 22, 118, graphics.getFont().getHeight(), 4536399, 9467251);

         int slot;
         for(int row = 0; row < window && (slot = top + row) < count; ++row) {
            if (index == slot) {
               // scroll the selected item's description leftwards, restarting once it has fully passed
               if (scrollX > 22 - graphics.getFont().stringWidth(itemDescription)) {
                  scrollX -= 3;
               } else {
                  scrollX = 150;
               }

               graphics.setClip(22, 156, 130, 20);
               drawLabel(graphics, itemDescription, scrollX, scrollY, 4536399, 16777215);
               graphics.setClip(0, 0, 240, 320);
            }

            slots[slot].draw(graphics, 33, 71 + row * 22);
            drawLabel(graphics, slots[slot].name, 52, 71 + row * 22, 9467251, 16777215);
            short held = 0;
            if (inventory.findById(slots[slot].id) != null) {
               held = inventory.findById(slots[slot].id).quantity;
            }

            if (selectedIndex != 0) {
               drawLabel(graphics, padNumber(held, 2), 113, 71 + row * 22, 9467251, 16777215);
            }
         }

         drawScrollBar(graphics, count, index);
      } else {
         graphics.translate(-offsetX, -offsetY);
         drawLabel(graphics, "无道具", 240 - largeFont.stringWidth("无道具") >> 1, 320 - largeFont.getHeight() >> 1, 9467251, 16777215);
      }

      graphics.translate(-offsetX, -offsetY);
   }

   private void updateShop() {
      if (isKeyPressedNow(64)) {
         this.cancelMenu();
         resetKeys();
      } else if (!activeList.isEmpty()) {
         if (activeList.step()) {
            updateSelectedItem();
         } else if (isKeyPressedNow(176)) {
            this.openPurchase(activeList.current());
         }
      }
   }

   private void openPurchase(Goods item) {
      purchaseOpen = true;
      purchaseCount = 1;
      // items sell back for half their price
      unitPrice = selectedIndex == 0 ? item.price : item.price >> 1;
      this.purchaseItem = item;
      enter((byte)33, 4, null);
   }

   private void closePurchase() {
      purchaseOpen = false;
      purchaseCount = 0;
      purchaseItem = null;
      enter((byte)32, 4, null);
   }

   private void drawPurchase(Graphics graphics) {
      this.drawShop(graphics);
      int panelHeight = largeFont.getHeight() * 4;
      int panelY = (320 - panelHeight) / 2;
      drawPanel(graphics, loadImage(25), 60, panelY, 120, panelHeight, 0);
      drawLabel(graphics, "单价", 80, panelY + 5, 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(unitPrice).toString(), 160, panelY + 8, 5, 1);
      drawLabel(graphics, "数量", 80, panelY + 10 + largeFont.getHeight(), 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(padNumber(purchaseCount, 2)).toString(), 160, panelY + 13 + largeFont.getHeight(), 5, 1);
      drawLabel(graphics, "总价", 80, panelY + 15 + 2 * largeFont.getHeight(), 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(purchaseCount * unitPrice).toString(), 160, panelY + 18 + 2 * largeFont.getHeight(), 5, 1);
   }

   private void updatePurchase() {
      if (isKeyPressedNow(260)) {
         --purchaseCount;
         if (purchaseCount < 1) {
            purchaseCount = 1;
         }
      } else if (isKeyPressedNow(2056)) {
         switch (selectedIndex) {
            case 0:
               if (inventory.findById(purchaseItem.id) == null) {
                  if (purchaseCount < 99) {
                     ++purchaseCount;
                  }
               } else if (purchaseCount + inventory.findById(purchaseItem.id).quantity < 99) {
                  ++purchaseCount;
               }
               break;
            case 1:
               if (purchaseCount < inventory.findById(purchaseItem.id).quantity) {
                  ++purchaseCount;
               }
         }
      } else if (isKeyPressedNow(176)) {
         int total = purchaseCount * unitPrice;
         switch (selectedIndex) {
            case 0:
               if (inventory.findById(purchaseItem.id) != null && inventory.findById(activeList.current().id).quantity >= 99) {
                  showNotice("已经持有最大数量");
                  return;
               }

               if (gold >= total) {
                  for(int i = 0; i < purchaseCount; ++i) {
                     inventory.add(purchaseItem);
                  }

                  showNotice(new StringBuffer("获得 ").append(purchaseItem.name).append("×").append(purchaseCount).toString());
                  addGold(-total);
                  this.closePurchase();
               } else {
                  showNotice("金钱不足");
               }
               break;
            case 1:
               for(int i = 0; i < purchaseCount; ++i) {
                  discardItem(purchaseItem.id);
               }

               showNotice(new StringBuffer("金钱增加").append(total).toString());
               addGold(total);
               this.closePurchase();
         }
      } else if (isKeyPressedNow(64)) {
         this.closePurchase();
      }

   }

   private void openBarracks(int unused, int scoutCost, int restCost) {
      this.scoutCost = scoutCost;
      this.restCost = restCost;
      barracksOpen = true;
      barracksIndex = 0;
      enter((byte)34, 4, null);
   }

   private void closeBarracks() {
      barracksOpen = false;
      enter((byte)10, 2, null);
   }

   private void drawBarracks(Graphics graphics) {
      this.drawWorld(graphics);
      graphics.setColor(1159654);
   }

   private void updateBarracks() {
      if (isKeyPressedNow(176)) {
         switch (barracksIndex) {
            case 0:
               this.openNumberInput();
               return;
            case 1:
               this.openScoutConfirm();
               return;
            case 2:
               this.openRestConfirm();
            default:
         }
      } else if (isKeyPressedNow(64)) {
         this.closeBarracks();
      } else if (isKeyPressedNow(260)) {
         --barracksIndex;
         if (barracksIndex < 0) {
            barracksIndex = barracksOptions.length - 1;
         }
      } else if (isKeyPressedNow(2056)) {
         ++barracksIndex;
         if (barracksIndex > barracksOptions.length - 1) {
            barracksIndex = 0;
         }
      }

   }

   private void openNumberInput() {
      digits = new int[6];
      digitIndex = digits.length - 1;
      enter((byte)36, 4, null);
   }

   private void cancelNumberInput() {
      enter((byte)34, 4, null);
   }

   private void drawNumberInput(Graphics graphics) {
      this.drawWorld(graphics);
   }

   private void updateNumberInput() {
      if (isKeyPressedNow(176)) {
         int amount = this.digitsToValue(digits);
         if (gold >= amount) {
            if (amount + spareTroops <= maxSpareTroops) {
               addGold(-amount);
               addSpareTroops(amount);
               enter((byte)34, 4, null);
               showNotice(new StringBuffer("后备兵增加").append(amount).toString());
            } else {
               showNotice("超出最大后备兵数量");
            }
         } else {
            showNotice("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.cancelNumberInput();
      } else if (isKeyPressedNow(513)) {
         --digitIndex;
         if (digitIndex < 0) {
            digitIndex = digits.length - 1;
         }
      } else if (isKeyPressedNow(1026)) {
         ++digitIndex;
         if (digitIndex > digits.length - 1) {
            digitIndex = 0;
         }
      } else if (isKeyPressedNow(260)) {
         --digits[digitIndex];
         if (digits[digitIndex] < 0) {
            digits[digitIndex] = 9;
         }
      } else if (isKeyPressedNow(2056)) {
         ++digits[digitIndex];
         if (digits[digitIndex] > 9) {
            digits[digitIndex] = 0;
         }
      }

   }

   // Reads the digits as a decimal number, the first digit being the hundred-thousands place.
   private int digitsToValue(int[] values) {
      int result = 0;

      for(int i = 0; i < values.length; ++i) {
         result += values[i] * (100000 / powerOfTen(i));
      }

      return result;
   }

   private static int powerOfTen(int exponent) {
      int result = 1;

      for(int i = 0; i < exponent; ++i) {
         result *= 10;
      }

      return result;
   }

   private void openScoutConfirm() {
      scoutPromptLines = wrapText((new StringBuffer("是否花费")).append(scoutCost).append("金打探将领消息").toString(), largeFont, 140, '^');
      enter((byte)37, 4, null);
   }

   private void closeScoutConfirm() {
      scoutPromptLines = null;
      enter((byte)34, 4, null);
   }

   private void drawScoutConfirm(Graphics graphics) {
      this.drawWorld(graphics);
   }

   private void updateScoutConfirm() {
      if (isKeyPressedNow(176)) {
         if (gold >= scoutCost) {
            addGold(-scoutCost);
            this.scoutGeneral();
         } else {
            showNotice("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.closeScoutConfirm();
      }

   }

   private void scoutGeneral() {
      scoutedGeneral = generalAt(randomInRange(0, 0, generalTable.length));
      if (scoutedGeneral != null) {
         if (scoutedGeneral.faction == freeFaction && scoutedGeneral.requiredLevel <= generalTable[0].level && scoutedGeneral.recruitState == 1) {
            scoutResultLines = wrapText((new StringBuffer("寻找到了")).append(scoutedGeneral.name).append("其愿为您效犬马之劳，是否收纳此人？").toString(), largeFont, 140, '^');
            scoutSuccess = true;
         } else {
            scoutResultLines = wrapText("本次一无所获", largeFont, 140, '^');
            scoutSuccess = false;
         }
      }

      enter((byte)26, 4, null);
   }

   private void cancelScout() {
      enter((byte)37, 4, null);
   }

   private void drawScoutResult(Graphics graphics) {
      this.drawWorld(graphics);
   }

   private void updateScoutResult() {
      if (isKeyPressedNow(176) && scoutSuccess) {
         generalTable[scoutedGeneral.id].faction = playerFaction;
         enter((byte)34, 4, null);
         showNotice(new StringBuffer("招募到").append(scoutedGeneral.name).toString());
      } else if (isKeyPressedNow(64)) {
         this.cancelScout();
      }

   }

   private void openRestConfirm() {
      restPromptLines = wrapText((new StringBuffer("是否花费")).append(restCost).append("金全体将领回复体力和气力").toString(), largeFont, 140, '^');
      enter((byte)38, 4, null);
   }

   private void cancelRest() {
      restPromptLines = null;
      enter((byte)34, 4, null);
   }

   private void drawRest(Graphics graphics) {
      this.drawWorld(graphics);
   }

   private void updateRest() {
      if (isKeyPressedNow(176)) {
         if (gold >= restCost) {
            Stats[] generals;
            if ((generals = listGeneralsOfKind(false)) != null) {
               for(int i = 0; i < generals.length; ++i) {
                  generals[i].defeated = false;
                  generals[i].changeHp(generals[i].maxHp);
                  generals[i].changeMp(generals[i].maxMp);
               }

               addGold(-restCost);
               showNotice("休息完成");
            } else {
               showNotice("没有将领");
            }
         } else {
            showNotice("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.cancelRest();
      }

   }

   private void closeChestList() {
      enter((byte)10, 2, null);
   }

   private void drawChestList(Graphics graphics) {
      this.drawWorld(graphics);
      graphics.setColor(1159654);
   }

   private void updateChestList() {
      if (isKeyPressedNow(176)) {
         this.closeChestList();
      } else if (isKeyPressedNow(260)) {
         --chestIndex;
         if (chestIndex < 0) {
            chestIndex = chestCount - 1;
         }
      } else if (isKeyPressedNow(2056)) {
         ++chestIndex;
         if (chestIndex > chestCount - 1) {
            chestIndex = 0;
         }
      }

   }

   private void drawChestPrompt(Graphics graphics) {
      drawLabel(graphics, "宝箱有锁，是否开启", 240 - largeFont.stringWidth("宝箱有锁，是否开启") >> 1, PROMPT_TEXT_Y, 2108462, 16777215);
      drawRightArrow(graphics, 2, 318);
      this.drawLeftArrow(graphics, 238, 318);
   }

   private void openItemPage(ItemList list, int x, int y) {
      activeList = list;
      if (!activeList.isEmpty()) {
         activeList.setPosition(0, x, y);
         activeList.index = 0;
         updateSelectedItem();
      }

   }

   private static void updateSelectedItem() {
      Goods[] slots = activeList.slots;
      descriptionScroll = descriptionScrollStart;
      itemDescription = slots[activeList.index].description;
   }

   private static void loadGoods() {
      DataInputStream stream = openResource("/goods.bin");

      try {
         // skip the header bytes before the goods table
         int headerLength = stream.readUnsignedByte();

         for(int i = 0; i < headerLength; ++i) {
            stream.readByte();
         }

         int count = stream.readUnsignedShort();
         goods = new Goods[count];

         for(int i = 0; i < count; ++i) {
            Goods item;
            (item = new Goods()).id = (short)i;
            item.name = stream.readUTF();
            item.description = stream.readUTF();
            item.price = stream.readShort();
            item.attrA = stream.readByte();
            item.attrB = stream.readByte();
            item.attrC = stream.readByte();
            item.tier = stream.readByte();
            item.hpDelta = stream.readShort();
            item.mpDelta = stream.readShort();
            item.kind = stream.readByte();
            goods[i] = item;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

   }

   private static void loadTasks() {
      DataInputStream stream = openResource("/task.bin");

      try {
         // skip the header bytes before the task table
         int headerLength = stream.readUnsignedByte();

         for(int i = 0; i < headerLength; ++i) {
            stream.readByte();
         }

         int count = stream.readUnsignedShort();
         missions = new Record[count];

         for(int i = 0; i < count; ++i) {
            Record task;
            (task = new Record()).label = stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            stream.readByte();
            missions[i] = task;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

   }
}
