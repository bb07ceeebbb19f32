/*
 * Holds the ordered list of resource paths. Most are PNG images, plus two text files and one MIDI
 * file, under the jar root and a logo folder.
 */
package unnamed;

// 资源路径表，按下标引用
public final class ResourcePaths {
    /**
     * Position is the identifier, so inserting or removing a path shifts every later index. Index
     * 0 is /bg.png, 37 is /help.txt and 41 is /itemImg.png, and adding a name before /help.txt
     * would make 37 point elsewhere.
     */
    public static final String[] imagePaths = new String[]{
        "/bg.png", 
        "/bg00.png", "/bg01.png", "/bg02.png",
        "/bg10.png", "/bg11.png", "/bg12.png",
        "/bg20.png", "/bg21.png", "/bg22.png",
        "/bg30.png","/bg31.png","/bg32.png",
        "/bg40.png", "/bg41.png", "/bg42.png",
        "/bjNum.png", "/cell01.png", "/cell02.png",
        "/cell03.png", "/coverBg.png", "/coverBg2.png",
        "/coverName.png", "/coverRect.png", "/cp.png", "/dialogBg.png",
        "/direction.png","/dodge.png", "/gameFail.png", "/gc_hero.png",
        "/gc_wing.png",
        "/head01.png", "/head02.png", "/head03.png", "/head04.png", "/head05.png", "/head06.png",
        "/help.txt",
        "/hitImg.png", "/hitNum2.png", "/ICON.png", "/itemImg.png",
        "/keyBg.png", "/keyName.png", "/levelFont.png", "/levelUiDown.png", "/levelUiNum.png", "/levelUiUp.png",
        "/load.png",
        "/logo/bg.png",
        "/logo/gameLogo.png", "/logo/last.png", "/logo/logo0.png",
        "/logo/logo1.png", "/logo/logo2.png", "/logo/logo3.png",
        "/logo/logo4.png", "/logo/logo5.png",
        "/logo/logo51.png", "/logo/logo52.png",
        "/logo/sound1.mid", "/logo/soundAsk.png",
        "/loseBloodnum.png",
        "/mapImg.png", "/mapImg02.png", "/mapImg03.png",
        "/mapImg04.png", "/mapImg05.png", "/mapImg06.png",
        "/mapImg07.png", "/mapImg08.png", "/mapImg09.png",
        "/mapImg10.png", "/mapImg11.png",
        "/mobile.png", "/moneyIcon.png", "/moneyNum.png", "/num.png", 
        "/rain.png",
        "/ScreenNote.txt", "/sign.png", "/skillIcon.png", "/skillIcon1.png", "/sp.png", "/sysMenuBg.png", "/sysMenuName.png",
        "/weaponImg.png", "/weaponsIcon.png"
    };
}
