/*
 * Runs the whole app as one full-screen state machine keyed by a byte state code. setState records
 * the new state, stops the current sound, zeroes the menu cursor and frame counter, then loads or
 * plays what that state needs. paint hands off to one paint method per state, and several of those
 * methods move on to the next state themselves once frameCount passes a threshold. A background
 * thread either ticks the GameView battle or sleeps frameDelay, then repaints synchronously, while
 * keyPressed routes soft keys, arrows and fire per state and forwards play keys to the battle
 * scene.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas so the app draws the whole screen itself, and implements Runnable so this
 * same object is the body of the loop thread started by startThread.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    // 应用状态常量 Application state constants
    protected final byte stateSplash    = 0;
    /**
     * These are final bytes with constant initialisers, so they can serve as case labels in the
     * state switches. stateWebsite is 13 although it runs between logo and loading, so the numbers
     * say nothing about screen order.
     */
    protected final byte stateLogo      = 1;
    protected final byte stateWebsite     = 13;
    protected final byte stateLoading     = 2;
    protected final byte stateMainMenu   = 3;
    protected final byte stateGame    = 4;
    protected final byte stateCredits   = 5;
    protected final byte stateQuit    = 6;
    protected final byte stateHelp    = 7;
    protected final byte stateOptions      = 8;
    protected final byte stateBriefing      = 9;
    protected final byte stateFailure      = 10;
    protected final byte stateSuccess  = 11;
    protected final byte stateStory  = 12;

    // 游戏状态 Game state
    private byte state     = 0;
    /**
     * Counts paints since the last setState. paint increments it and wraps it to 0 at 32767, and
     * timed screens compare it against fixed frame counts.
     */
    protected int frameCount = 0;
    protected int screenWidth;
    protected int screenHeight;

    // 内容和资源 Content and resources
    private Font fontMenu          = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Works because fontMenu is declared above and so is initialised first. Every text layout in
     * this class spaces lines by fontHeight + 2, except the options list, which uses fontHeight +
     * 4.
     */
    private int fontHeight = fontMenu.getHeight(); // 小字体的高度 Height for small font

    /**
     * Created anew by each startThread call and cleared by stopThread after join returns.
     */
    private Thread thread             = null; // 游戏主线程 Game main thread
    /**
     * Milliseconds the run loop sleeps whenever no unpaused battle is ticking. It is 50 by
     * default, becomes 8 when the credits open so they scroll faster, and goes back to 50 when the
     * right soft key leaves the credits.
     */
    private long   frameDelay         = 0;    // 线程延迟 Thread delay
    /**
     * The run loop tests this flag once per pass. stopThread clears it and then waits for the loop
     * to end.
     */
    private boolean running             = false; // 线程活跃状态 Thread active status

    /**
     * Goes from 0 to 10, one step per loading paint. The progress bar width is proportional to
     * loadStep / 10.
     */
    private int loadStep;            // 跟踪资源加载 Tracks resource loading
    /**
     * One cursor is shared by the title menu, pause menu, options and help topics. setState resets
     * it to 0, so each screen opens on its first item.
     */
    private int menuCursor           = 0;
    // 关于页面变量 Credits page variables
    private String[] creditLines       = null;
    /**
     * Y of the first credit line. It starts at screenHeight, drops one pixel per paint and wraps
     * back once the whole block has left the top.
     */
    private int    creditScroll       = 0;
    /**
     * Equals the block height, so the text wraps only when creditScroll reaches -creditHeight,
     * which is when the last line has scrolled off.
     */
    private int   creditHeight     = 0; // 限制滚动 limits for scroll

    /**
     * Left offset of help page text. Wrapped text for help and credits is laid out to screenWidth
     * - 2 * margin.
     */
    private int                       margin             = 5;
    private Image                     studioLogo      = null;
    private Image      siteLogo        = null;
    private Image         introImage  = null;
    protected Image       titleImage = null; // 标题屏幕图像 Title screen image
    protected Image     seatImage         = null; // 座椅图像 Seat image

    /**
     * pageStart and pageEnd form a half-open range into pageLines. paintHelp draws indices
     * pageStart up to but not including pageEnd.
     */
    private int                       pageStart;                //当前页面上第一行文本的索引 Index of the first text line on current page
    private int                       pageEnd;                  //下一页上第一行文本的索引 Index of the first text line on next page
    private int                       linesPerPage     = 0;        //页面上的文本行数 Number of text lines on page

    /**
     * Indexed by the sound ids that playSound receives. Slots are filled at loading steps 5 and 6,
     * and a slot stays null if its resource fails to load.
     */
    private Sound [] sounds;         //声音资源
    /**
     * Holds -1 when nothing is recorded as playing. playSound sets it even when muted, and
     * stopSound only clears it when its slot holds a loaded sound.
     */
    private int              currentSound;    //当前播放的声音
    Random random;            // 随机数生成器 Random number generator

    //未使用的计数器 Unused counters
    int   spareCounterK;
    int   spareCounterM;
    int   spareCounterL;
    int   spareCounterC;
    int   spareCounterNull;
    int   spareCounterElse;
    int   spareCounterH;
    int   spareCounterG;

    // 移动文本数组变量
    private String[] pageLines      = null;
    /**
     * Y of the first help row. It is 10 for the topic list and is recomputed when a text opens, so
     * that the page is centred vertically.
     */
    private int    textTop            = 0;
    /**
     * textMode only matters in stateHelp, where it decides between the menu and the paged
     * text.
     */
    private int   textMode        = 0; //0 = 显示菜单 0 = display menu 1 = 显示分页文本 1 = display paged text

    // 本地化字符串
    private String[] titleMenuItems    = // 标题菜单项 Title menu items
    {"\u65B0\u7684\u4EFB\u52A1",
            "\u8BFB    \u6863",
            "\u8BBE    \u5B9A",
            "\u5E2E    \u52A9",

            "\u5173    \u4E8E",
            "\u9000    \u51FA"};

    /**
     * Index order is used by the pause-menu fire handler: 0 resumes, 1 saves, 2 opens help, 3
     * quits to the title menu. The black box in paintGame is sized for four rows.
     */
    private String[] pauseMenuItems    = //暂停菜单项   Pause menu items
    {"\u7EE7      \u7EED",
            "\u4FDD      \u5B58",
            "\u5E2E      \u52A9",
            "\u9000      \u51FA"};

    /**
     * Each row holds a label followed by two value texts, and paintOptions shows entry settings[i]
     * + 1. This means row i must match settings[i] and each setting must stay 0 or 1.
     */
    private String[][] optionItems       = //选项标签及其取值 Option labels and their values
    {{"\u97F3\u6548:  ", "\u5F00\u542F", "\u5173\u95ED"},

            {"\u80CC\u5149\u706F:  ", "\u9AD8\u4EAE", "\u4F4E\u4EAE"},

            {"\u632F\u52A8:  ", "\u5F00\u542F", "\u5173\u95ED"}};

    /**
     * Index 0 gates sound, 1 sets the backlight and 2 gates vibration. In each case 0 is the
     * enabled or bright choice, as playSound, the options handler and paintFailure test for 0.
     */
    protected int[] settings                = {0,0,0};
    /**
     * Mission that Continue resumes from. It is set by the pause menu Save item, loaded by
     * applySettings and written out on Quit.
     */
    private byte   savedMission      = 0;

    /**
     * menuCursor indexes both this array and helpTexts, so the two must keep the same length and
     * order.
     */
    private String[] helpTopics   =
    {"\u6E38\u620F\u4ECB\u7ECD",//游戏介绍  Guide
            "\u6E38\u620F\u89C4\u5219",//游戏规则
            "\u6309\u952E\u54CD\u5E94",//按键响应
            "\u5BA2\u670D"};//客服

    /**
     * Each entry is one unbroken string. wrapText splits it into screen-width lines, honouring the
     * embedded line breaks, when its topic is opened.
     */
    private String[] helpTexts =
    {    /*游戏介绍*/
            "     2032\u5E74\uFF0C\u5168\u7403\u8303\u56F4\u5185\u7684\u53CD\u6050\u70ED\u6F6E\u6E10\u6E10\u9000\u53BB\uFF0C\u5404\u5927\u56FD\u79EF\u6781\u6295\u5165\u6218\u540E\u91CD\u5EFA\uFF01\n"+

                    "     2034\u5E74\uFF0C\u4E3A\u7EF4\u6301\u4ECA\u540E\u5168\u7403\u8303\u56F4\u5185\u7684\u548C\u5E73\uFF0C\u8054\u5408\u56FD\u91CD\u7EC4\u591A\u56FD\u7EF4\u548C\u90E8\u961F\uFF01\n"+

                    "     2038\u5E74\uFF0C\u5404\u56FD\u6838\u88C1\u519B\u8FDB\u884C\u4E2D\uFF01\n"+

                    "     2040\u5E74\uFF0C\u62D2\u7EDF\u8BA1\uFF0C\u67D0\u56FD\u6838\u88C1\u519B\u8BA1\u5212\u8FDB\u884C\u4E2D\u7531\u4E8E\u63A7\u5236\u5931\u529B\uFF0C\u7BA1\u7406\u5B58\u5728\u6F0F\u6D1E\uFF0C\u76F4\u63A5\u5BFC\u523621\u679A\u6838\u5F39\u53BB\u5411\u4E0D\u660E\uFF01\n"+

                    "     \u540C\u5E74\uFF0C\u5728\u67D0\u56FD\u60C5\u62A5\u90E8\u95E8\u7684\u5927\u529B\u8FFD\u67E5\u4E0B\uFF0C20\u679A\u6838\u5F39\u8FFD\u56DE\uFF01\n"+

                    "     \u540C\u5E7411\u6708\uFF0C\u67D0\u7EC4\u7EC7\u5BA3\u79F0\u5F97\u5230\u6838\u6B66\u529B,R\u56FD\u519B\u60C5\u90E8\u7ACB\u523B\u5BF9\u5176\u91C7\u53D6\u884C\u52A8\uFF01\u7279\u79CD\u90E8\u961F\u572848\u5C0F\u65F6\u5185\u5BF9\u8BE5\u7EC4\u7EC7\u6240\u5728\u5730\u53D1\u8D77\u653B\u51FB\uFF0C\u4E0D\u8FC7\u672A\u53D1\u73B0\u6838\u5F39\u8E2A\u8FF9\u3002\n"+

                    "     \u540C\u5E7412\u6708\uFF0C\u67D0\u56FD\u519B\u60C5\u5904\u7531\u7EBF\u62A5\u5F97\u77E5\uFF0C\u53DB\u519B\u7EC4\u7EC7\u6253\u7B97\u62A5\u590D\u653F\u5E9C\uFF0C\u79D8\u5BC6\u8FD0\u8F7D\u6838\u5F39\u8FDB\u5165\u9996\u90FD\uFF01\n"+

                    "     R\u56FD\u53CD\u6050\u4F5C\u6218\u6307\u6325\u90E8\u7ACB\u523B\u5C55\u5F00\u884C\u52A8\uFF0C\u6D3E\u8C34\u5904\u5728\u5B9E\u9A8C\u9636\u6BB5\u7684\u9AD8\u6027\u80FD\u591A\u6218\u573A\u7684\u91CD\u578B\u88C5\u7532\u6218\u8F66\u5C0F\u961F\u201C\u66B4\u98CEI\u578B\u201D\u53BB\u4E00\u4E3E\u6467\u6BC1\u53DB\u519B\u4F59\u515A\u5E76\u593A\u56DE\u6838\u5F39\uFF01\n",

            //游戏规则
            "\u6E38\u620F\u753B\u9762\u4E2D\uFF0C\u4E0A\u65B9\u7684\u5DE6\u8FB9\u4E3A\u6218\u8F66\u7684\u72B6\u51B5\uFF1B\u4ECE\u4E0A\u81F3\u4E0B\u4E00\u5171\u4E09\u4E2A\u6307\u6807\uFF0C\u7B2C\u4E00\u6761\u6218\u8F66\u7684\u673A\u7532\u635F\u8017\u72B6\u51B5\uFF0C\u51CF\u4E3A0\u65F6\uFF0C\u6218\u8F66\u5F7B\u5E95\u635F\u574F\uFF1B\u7B2C\u4E8C\u6761\u4E3A\u6218\u8F66\u7684\u673A\u67AA\u5F39\u4ED3\u7684\u72B6\u51B5\uFF1B\u7B2C\u4E09\u6761\u4E3A\u6218\u8F66\u7684\u5BFC\u5F39\u5F39\u4ED3\u7684\u72B6\u51B5\uFF1B\u4E0B\u65B9\u4E2D\u95F4\u662F\u96F7\u8FBE\uFF0C\u53EF\u4EE5\u770B\u52301.5\u516C\u91CC\u5185\u654C\u4EBA\u548C\u5BFC\u5F39\u7684\u60C5\u51B5\u3002\u9EC4\u8272\u7684\u70B9\u4E3A\u654C\u673A\uFF0C\u7EA2\u8272\u4E3A\u654C\u673A\u53D1\u51FA\u7684\u5BFC\u5F39\uFF0C\u84DD\u8272\u7684\u70B9\u4E3A\u6218\u8F66\u53D1\u51FA\u7684\u5BFC\u5F39\uFF1B\u6E38\u620F\u4E2D\uFF0C\u73A9\u5BB6\u8981\u63A7\u5236\u6218\u8F66\u8EB2\u907F\u654C\u673A\u7684\u5BFC\u5F39\uFF0C\u5E76\u4E14\u51FB\u6BC1\u654C\u673A\u5B8C\u6210\u4EFB\u52A1\uFF1B\u540C\u65F6\u8FD8\u8981\u907F\u5F00\u5730\u9762\u4E0A\u7684\u7269\u4F53\uFF0C\u649E\u5230\u7269\u4F53\u7684\u8BDD\uFF0C\u4E5F\u4F1A\u635F\u8017\u673A\u7532\u3002",


            //按键响应
            "1. \u4E3B\u83DC\u5355\u753B\u9762:\n"+
                    "\u65B9\u5411\u952E\u4E0A\u3001\u6570\u5B57\u952E2:\n"+
                    "      \u5149\u6807\u4E0A\u79FB\n"+
                    "\u65B9\u5411\u952E\u4E0B\u3001\u6570\u5B57\u952E8:\n"+
                    "      \u5149\u6807\u4E0B\u79FB\n"+
                    "\u5DE6\u529F\u80FD\u952E\u3001\u6570\u5B57\u952E5:\n"+
                    "      \u786E\u5B9A\u529F\u80FD\n"+
                    "\u53F3\u529F\u80FD\u952E:\u9000\u51FA\n"+

                    "2. \u6E38\u620F\u753B\u9762\uFF1A\n"+
                    "\u5DE6\u529F\u80FD\u952E:\u5F39\u51FA\u83DC\u5355\n"+
                    "\u6570\u5B57\u952E5\uFF1A\n"+
                    "\u53D1\u5C04\u5BFC\u5F39;\n"+
                    "\u65B9\u5411\u952E\u4E0A\u3001\u6570\u5B57\u952E2:\n"+
                    "\u6218\u8F66\u524D\u8FDB\u52A0\u901F\n"+
                    "\u65B9\u5411\u952E\u4E0B\u3001\u6570\u5B57\u952E8:\n"+
                    "\u6218\u8F66\u524D\u8FDB\u51CF\u901F\u76F4\u5230\u505C\u6B62\n"+
                    "\u65B9\u5411\u952E\u5DE6\u3001\u6570\u5B57\u952E4:\n"+
                    "\u6218\u8F66\u5DE6\u8F6C\n"+
                    "\u65B9\u5411\u952E\u53F3\u3001\u6570\u5B57\u952E6:\n"+
                    "\u6218\u8F66\u53F3\u8F6C\n"+
                    "\u6570\u5B57\u952E1:\u6218\u8F66\u5DE6\u79FB\n"+
                    "\u6570\u5B57\u952E3:\u6218\u8F66\u53F3\u79FB\n"+
                    "\u6570\u5B57\u952E7:\u673A\u67AA\u53D1\u5C04\u5F00\u5173\n\n"+
                    "3. \u5E2E\u52A9\u753B\u9762:\n"+
                    "\u65B9\u5411\u952E\u4E0A\u3001\u6570\u5B57\u952E2:\n"+
                    "      \u4E0A\u7FFB\u4E00\u9875\n"+
                    "\u65B9\u5411\u952E\u4E0B\u3001\u6570\u5B57\u952E8:\n"+
                    "      \u4E0B\u7FFB\u4E00\u9875\n"+

                    "\u5DE6\u529F\u80FD\u952E:\u7FFB\u9875\n"+
                    "\u53F3\u529F\u80FD\u952E:\u9000\u51FA\n\n",

            /*客服*/
            "\u5BA2\u670D\u7535\u8BDD:\n"+
                    "010-00000000\n"+
                    "\u5BA2\u670D\u90AE\u4EF6:\n"+
                    "support@publisher.example\n"};

    /**
     * Drawn one element per row with no wrapping, so each element has to fit the screen width on
     * its own.
     */
    private String[] storyLines =
    {    "\u67D0\u7EC4\u7EC7\u5BA3\u79F0\u5F97\u5230\u6838\u6B66\u529B",
            "\u7279\u79CD\u90E8\u961F\u572848\u5C0F\u65F6\u5185\u5BF9",
            "\u8BE5\u7EC4\u7EC7\u6240\u5728\u5730\u53D1\u8D77\u653B\u51FB",
            "\u6D3E\u8C34\u5904\u5728\u5B9E\u9A8C\u9636\u6BB5\u7684\u91CD",
            "\u578B\u88C5\u7532\u8F66\u201C\u66B4\u98CEI\u578B\u201D",
            "\u53BB\u4E00\u4E3E\u6467\u6BC1\u6050\u6016\u7ec4\u7ec7\u52BF",
            "\u529B\u5E76\u593A\u56DE\u6838\u5F39\uFF01"};
    
    /**
     * Indexed by missionIndex, which the success handler caps at 5. The six rows therefore cover
     * every mission, and each row's first entry is the briefing banner title.
     */
    private String[][] enemyNames   =
    {    {"\u6467\u6BC1\u654CA-10\u7F16\u961F"},
            {"\u6467\u6BC1\u654CD-6\u7F16\u961F"},
            {"\u6467\u6BC1\u654CC-4\u7F16\u961F"},
            {"\u6467\u6BC1\u654CT-3\u7F16\u961F"},
            {"\u6467\u6BC1\u654CF-6\u7F16\u961F"},
            {"\u6467\u6BC1\u654CQ-7\u7F16\u961F"}};

    /**
     * Two labels, for the kills row and the damage row. paintSuccess picks the value for each by
     * index.
     */
    private String[] successLabels      =
    {    "\u51FB\u6BC1\u654C\u673A\uFF1A","\u53D7\u4F24\u7A0B\u5EA6\uFF1A"};

    /**
     * Drawn under the failure title, 16 pixels apart.
     */
    private String[] failureLines     =
    { "\u6218\u6597\u5931\u8d25!","\u8054\u519b\u5168\u7ebf\u64a4\u9000","\u51c6\u5907\u4e0b\u4e00\u573a\u8f83\u91cf!"};

    //暂停菜单是否显示
    private boolean                   inPauseMenu   = false;
    
    //当前任务
    private byte                      missionIndex   = 0;


    // 俯视图变量
    private GameView battleScene = null;


    // 初始、加载、运行和退出逻辑
    public GameCanvas() {
        // All setup happens in initialize. Images, sounds and the battle scene come later, through
        // the logo, website and loading states.
        initialize();
    }

    /**
     * Reads the screen size once. Every layout in the class uses these cached values, so a size
     * change after construction is not picked up.
     */
    private void initialize() {
        frameCount    = 0;

        // 获取屏幕参数
        screenWidth     = this.getWidth();
        // Game ticks do not use this delay: the run loop skips the sleep during unpaused play.
        screenHeight    = this.getHeight();
        frameDelay      = 50;

        //更新背景照明
        if (settings[1] == 0) {
            // initialize runs only from the constructor, before applySettings can be called, so
            // settings[1] still holds its initial 0 here and full backlight is set.
            DeviceControl.setLights(0,100);
        }
        else {
            DeviceControl.setLights(0, 50);
        }

        // Stays null until loading begins, and paintLoading and paintMainMenu both check for null
        // before drawing it.
        titleImage = null;

        //声音
        sounds = new Sound[6];

        // 当前无声音播放
        currentSound = -1;

        //初始化文本框变量
        textMode = 0;

        // 初始化随机
        random = new Random();

        // 加载应用状态
        // Start-up begins at stateLogo, then each intro screen moves on after 30 frames: logo,
        // website, loading.
        setState(stateLogo);
    }

    private void enterSplash() {
    }

    private void loadStudioLogo() {

        // On IOException studioLogo stays null, and paintLogo then draws only the black
        // background.
        try { studioLogo = Image.createImage("/moloon40.png");
        } catch(IOException e){};
    }

    private void loadSiteLogo() {
        try { siteLogo = Image.createImage("/logo.png");
        } catch(IOException e){};
    }

    /**
     * Sets the font before any text is drawn or measured. frameCount is incremented after
     * paintState, so a state entered inside paintState shows frameCount 1 on its first own paint:
     * paintLogo calling setState(stateWebsite) leaves 0, which then becomes 1.
     */
    protected void paint(Graphics g) {
        g.setFont(fontMenu);
        // 处理状态特定的绘图和逻辑
        paintState(g);

        // 帧计数器，到上限后归零
        frameCount++;
        // Wraps before the count gets large. The modulo animations, such as arrow blinking and the
        // banner scan line, carry on across the wrap.
        if (frameCount >= 32767) {
            frameCount = 0;
        }
    }

    /**
     * stateQuit has no case here, so nothing is drawn once quitting has begun.
     */
    private void paintState(Graphics g) {

        // 按当前状态绘制
        switch (state) {

            // 绘制菜单
            case stateMainMenu:
                paintMainMenu(g);
                break;
            case stateSplash:
                paintSplash(g);
                break;
            case stateLogo:
                paintLogo(g);
                break;
            case stateLoading:
                paintLoading(g);
                break;
            case stateCredits:
                paintCredits(g);
                break;
            case stateGame:
                paintGame(g);
                break;
            case stateHelp:
                paintHelp(g);
                break;
            case stateOptions:
                paintOptions(g);
                break;
            case stateBriefing:
                paintBriefing(g);
                break;
            case stateSuccess:
                paintSuccess(g);
                break;
            case stateFailure:
                paintFailure(g);
                break;
            case stateStory:
                paintStory(g);
                break;
            case stateWebsite:
                paintWebsite(g);
                break;
        }
    }

    /**
     * Assigns the state first, so any paint or key handling that follows already sees the new
     * screen. The per-state setup then loads images, prepares text or starts that state's sound.
     */
    protected void setState(byte newState) {

        state = newState;
        // Clears currentSound, so the playSound below restarts a tune even when the next state
        // uses the same id. Story then briefing, both id 5, shows this: stopSound stops the tune,
        // and playSound(5) then plays it again.
        stopSound();
        menuCursor  = 0;
        // Timed screens count their frames from this reset.
        frameCount = 0;

        // 初始化新状态
        switch (newState) {

            case stateSplash:
                enterSplash();
                break;

            case stateLogo:
                // Each intro image is dropped as the next screen starts, so the logo, site logo
                // and title image are never all loaded at the same time.
                introImage = null;
                loadStudioLogo();
                break;

            case stateWebsite:
                // The studio logo is released before the site logo loads, for the same reason.
                studioLogo = null;
                loadSiteLogo();
                break;

            case stateLoading:
                siteLogo = null;
                try{
                    // titleImage is used by both the loading screen and the title menu, so it is
                    // loaded here and kept afterwards.
                    titleImage = Image.createImage("/title.png");
                } catch(IOException e) { e.printStackTrace(); }
                loadStep = 0; // 初始化加载了此指示器，一步一步做 Init loading for this indicator and step by step
                // Runs right after siteLogo is released and titleImage is loaded, to reclaim the
                // freed image memory before asset loading starts.
                Runtime.getRuntime().gc();
                break;

            case stateMainMenu:
                playSound(0,1);
                break;

            case stateGame:
                playSound(2,1);
                break;

            case stateBriefing:
                playSound(5,1);
                break;

            case stateCredits:
                // The credit text is wrapped to the same width as the help pages, then drawn
                // centred by paintCredits.
                creditLines  = NuclearCrisis.instance.wrapText("\u661f\u6cb3\n\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\nwww.publisher.example\n"+
                                        "\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1:\n"+"010-00000000\n"+"support@publisher.example\n"+
                                        "\u5185\u5bb9\u63d0\u4f9b:\n"+
                                        "\u8fdc\u5c71\u79d1\u6280",
                                screenWidth - (margin * 2), fontMenu);
                // creditHeight is only the scroll limit, and it counts fontHeight + 2 per line, as
                // paintCredits spaces them.
                creditHeight  = (fontHeight + 2) * creditLines.length;
                // Starts the block just below the bottom edge, so it scrolls in from there.
                creditScroll  = screenHeight;
                break;

           case stateQuit:
               // Settings and savedMission are saved before the MIDlet is destroyed.
               NuclearCrisis.instance.saveSettings(settings,savedMission);
               NuclearCrisis.instance.destroyApp(true);
           break;


            case stateHelp:
                // 另外，将指示符设置为使用第一个要显示的屏幕
                textMode = 0;
                // 10 is the topic-list top. The fire handler replaces it with a centred value when
                // a text page opens.
                textTop  = 10;
                break;

            case stateSuccess:
                 playSound(4,1);
                 break;

           case stateFailure:
                 playSound(3,1);
                 break;

           case stateStory:
                 playSound(5,1);
                 break;

           default:
                break;
        }
        frameCount = 0; // 计时器
    }

    /**
     * Draws a black screen, then a dark band that opens from y 52 over frames 5 to 14 when
     * spotlight is set. At frame 10, for example, the band starts at y 27 and is 50 high. From
     * frame 15, or at once without spotlight, it shows the full band with a scanning line and the
     * title.
     */
    protected void paintBanner(Graphics g, String title, boolean spotlight)
    {
        g.setColor(0);
        g.fillRect(0,0,screenWidth,screenHeight);

        if(frameCount >= 5 && frameCount < 15 && spotlight) {
            g.setColor(0x8405);
            g.fillRect(0,0 + 52 - (5 * (frameCount - 5)),
                    screenWidth,(10 * (frameCount - 5)));
        } else if(frameCount >= 15 || !spotlight) {
            // The full band covers y 2 to 102. The growing band reaches nearly this size by frame
            // 14, when it is 90 high from y 7.
            g.setColor(0x8405);
            g.fillRect(0,0 + 2,screenWidth,100);
            g.setColor(0x33ff00);
            // The line's y bounces between 20 and 90: abs((f % 70) - 35) * 2 runs from 70 down to
            // 0 and back. At frame 35 it is at y 20, and at frame 0 or 70 it is at y 90.
            g.drawLine(0 + (frameCount % 2), 20 + Math.abs((frameCount % 70) - 35) * 2,
                    screenWidth + (frameCount % 2), 20 + Math.abs((frameCount % 70) - 35) * 2);
            g.setColor(0xffffff);
            // frameCount % 2 shifts the title one pixel right on odd frames, which gives a jitter.
            // The scan line above uses the same shift.
            g.drawString(title, screenWidth/2 + (frameCount % 2), 45, Graphics.HCENTER | Graphics.TOP);
        }
        // Drawn last, so seatImage overlays the band and the title on every frame.
        g.drawImage(seatImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private void paintBriefing(Graphics g) {
        // missionIndex selects the banner title, and the spotlight animation runs because setState
        // zeroed frameCount on entry.
        paintBanner(g, enemyNames[missionIndex][0],true);

        // Once the banner has shown for more than 100 frames, the battle starts on its own. The
        // left and right soft keys and fire start it sooner.
        if(frameCount > 100)
            startBattle();
    }

    private void paintStory(Graphics g) {

        // Starts at 0, and each row sets its y afresh inside the loop.
        int storyLineY  = 0;

         g.setColor(0);
         g.fillRect(0,0,screenWidth,screenHeight);
     
        //淡出
        if(frameCount < 10) {
            // The text is drawn in full white for the first ten frames.
            g.setColor(0xffffff);
        } else if(frameCount < 60) {
            // Text fades from white at frame 10 to grey 10 at frame 59, dropping 5 per frame.
            // After frame 65 the story screen hands over to the briefing.
            g.setColor(255 - (5 * (frameCount - 10)),
                    255 - (5 * (frameCount - 10)),255 - (5 * (frameCount - 10)));
        } else if(frameCount > 60 && frameCount < 65) {
            // Frames 60 and 65 match no branch and keep the black left by the background fill, so
            // the text is black from frame 60 through 65.
            g.setColor(0);
        } else if(frameCount > 65) {
           // The handover happens from frame 66. setState also clears the story's sound before the
           // briefing restarts its own.
           setState(stateBriefing);
           frameCount = 0;
           return;
        }

        //绘制帮助行
        for(int i = 0; i < storyLines.length; i++) {
            // Rows start at y 5 and are fontHeight + 2 apart. With a 14-pixel font, row 3 sits at
            // y 53.
            storyLineY = 5 + i * (fontHeight + 2);
            g.drawString(storyLines[i], 5, storyLineY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Centres introImage on a white screen if one is set, and then moves to the logo after 30
     * frames.
     */
    private void paintSplash(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(introImage != null) {
          // The vertical centring is (screenHeight - imageHeight) / 2. A 100-pixel image on a
          // 208-pixel screen is drawn at y 54.
          g.drawImage(introImage, screenWidth/2, (screenHeight - introImage.getHeight())/2, Graphics.HCENTER | Graphics.TOP);
        }

        // A key press moves on sooner: keyPressed sends splash, logo and website straight to
        // loading.
        if(frameCount >= 30) {
            setState(stateLogo);
        }
    }

    /**
     * Shows the studio logo at the top centre on black for 30 frames, then moves to the website
     * screen.
     */
    private void paintLogo(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(studioLogo != null) {
          g.drawImage(studioLogo, screenWidth/2,0, Graphics.HCENTER | Graphics.TOP);
        }

        if(frameCount >= 30) {
            setState(stateWebsite);
        }
    }

        /**
         * Stacks the site logo, a 2-pixel rule and one text line, and centres the stack
         * vertically. It then moves to loading after 30 frames.
         */
        private void paintWebsite(Graphics g) {

        int lineY       = 0;

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 计算标志的居中高度
        int logoHeight  = (siteLogo != null) ? siteLogo.getHeight() : 0;
        // Centres a block of logoHeight + fontHeight + 15 pixels. For example, a 60-pixel logo, a
        // 14-pixel font and a 208-pixel screen give (208 - 14 - 15 - 60) / 2 = 59.
        lineY   = (screenHeight - fontHeight - 15 - logoHeight)/2;

        if(siteLogo != null) {
            g.drawImage(siteLogo, screenWidth/2, lineY, Graphics.HCENTER | Graphics.TOP);
        }

        // Leaves a 3-pixel gap below the logo before the rule, then 4 more pixels below the rule
        // before the text.
        lineY += logoHeight + 3;

        g.setColor(0x72bc);
        g.fillRect(20, lineY, screenWidth - 40, 2);

        lineY += 4;

        g.setColor(0);
        g.drawString("www.developer.example", screenWidth/2,lineY, Graphics.HCENTER | Graphics.TOP);

        if(frameCount >= 30) {
            setState(stateLoading);
        }
    }

    /**
     * Performs one asset-loading step per paint, in the middle of drawing, and redraws the bar
     * from the updated loadStep. When loadNextAsset reaches step 10 it switches to the title menu,
     * and this final paint still finishes with a full bar.
     */
    private void paintLoading(Graphics g) {

        // 绘制加载背景
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(titleImage != null) {
          g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // 加载待绘制资源
        loadNextAsset();

        g.setColor(0);
        g.drawString("\u52a0\u8f7d\u4e2d...",screenWidth / 2, screenHeight - 35, Graphics.HCENTER | Graphics.TOP);

        g.setColor(0xffffff);
        g.fillRect(23, screenHeight - 15, screenWidth - 46, 7);

        g.setColor(0x72bc);
        // The fill width is (screenWidth - 46) * loadStep / 10 in integer math. On a 128-pixel
        // screen the track is 82 wide, so step 5 fills 41 pixels.
        g.fillRect(24, screenHeight - 15, ((screenWidth - 46) * loadStep) / 10, 7);

        g.setColor(0);
        g.drawRect(23, screenHeight - 16, screenWidth - 46, 8);

    }

  /**
   * Draws the title image with only the selected title item at the bottom left. Blinking arrows at
   * x 64 show whether items lie above or below it.
   */
  private void paintMainMenu(Graphics g) {

        // 清除屏幕
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(titleImage != null) {
          g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // paintOutlinedText draws a grey outline around the item, so the white text stays readable
        // on top of the title image.
        paintOutlinedText(g,titleMenuItems[menuCursor],5, screenHeight - 15,
              Graphics.LEFT | Graphics.TOP, 0x666666,0xffffff);

        g.setColor(0xffffff);
        // (frameCount % 7) < 5 shows an arrow on 5 of every 7 frames, and it blinks only while
        // more items lie in that direction.
        if (menuCursor > 0 && (frameCount % 7) < 5) {
          paintUpArrow(g,64, screenHeight - 13);
        }

        if(menuCursor < (titleMenuItems.length - 1 ) && (frameCount % 7) < 5) {
          paintDownArrow(g,64, screenHeight - 8);
        }
  }

  /**
   * The pause menu is drawn on top of the last battle frame without clearing the screen, so the
   * battle stays visible around it. Otherwise the battle scene paints the whole frame.
   */
  private void paintGame(Graphics g) {

        if (inPauseMenu) {
          // 绘制背景
          g.setColor(0);
          // The box is 80 pixels high, 20 for each of the four pause items, and the rows inside
          // are spaced 18 apart from y 30.
          g.fillRect(26, 25, 75, 4 * 20);
            
          // 绘制菜单项
          for (int i = 0; i < pauseMenuItems.length; i++) { // for each item
              if (menuCursor == i) {
                  // The selected item is outlined with the same colour as the banner band, and the
                  // others are plain white.
                  paintOutlinedText(g,pauseMenuItems[i],45, 30 + (i * 18),
                          Graphics.LEFT | Graphics.TOP, 0x8405, 0xffffff);
              } else {
                  g.setColor(0xffffff);
                  g.drawString(pauseMenuItems[i], 45, 30 + (i * 18), Graphics.LEFT | Graphics.TOP);
              }
          }
          
        }  else {
          //绘制游戏视图
          battleScene.paint(g);
        }
    }

 /**
  * Draws the wrapped credit lines centred from creditScroll, then moves the block up one pixel.
  * With frameDelay at 8, the run loop calls this more often than on other menu screens.
  */
 private void paintCredits(Graphics g) {

     // 清除屏幕
     g.setColor(0);
     g.fillRect(0, 0, screenWidth, screenHeight);

     // 在屏幕上绘制关于信息
     g.setColor(0xffffff);

     for (int i = 0; i < creditLines.length; i++) {
          // Lines are fontHeight + 2 apart, the same spacing creditHeight assumes, so the wrap
          // happens once the last line has passed the top edge.
          g.drawString(creditLines[i], screenWidth / 2,
                creditScroll + (i * (fontHeight + 2)), Graphics.HCENTER | Graphics.TOP);
     }

     // Resets to screenHeight once the block has moved up by its full height, so the credits loop
     // for as long as the screen stays open.
     if(creditScroll > (-creditHeight)) {
        creditScroll--;
     }
     else {
        creditScroll = screenHeight;
     }

  }

    /**
     * textMode 0 draws the topic list with the selected row in white. textMode 1 draws the current
     * page of the opened text, using the half-open range from pageStart to pageEnd.
     */
    private void paintHelp(Graphics g) {
        // 如果它正在显示菜单，则绘制它，否则绘制文本框
        if(textMode == 0) {
          // 清除屏幕
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);

          for (int i = 0; i < helpTopics.length; i++) { // for each item

              if (menuCursor == i) { // if this item is selected
                  g.setColor(0xffffff);
              }
              else {
                  g.setColor(0x333333);
              }
              // Topic rows are centred horizontally and run down from textTop, fontHeight + 2
              // apart.
              g.drawString(helpTopics[i], screenWidth / 2, textTop + (i * (fontHeight + 2)),
                           Graphics.HCENTER | Graphics.TOP);
          }
        } else {

          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);

          // 显示当前页面上的文本行
          g.setColor(0xffffff);
          // Row offsets are relative to pageStart, so every page starts at textTop, whichever
          // lines it holds.
          for(int i = pageStart; i < pageEnd; i++) {
            g.drawString(pageLines[i], margin, textTop + (i - pageStart) * (fontHeight + 2),
               Graphics.LEFT | Graphics.TOP);
          }

        }
    }

  /**
   * Draws each option as its label joined to the value text picked by settings[i] + 1, starting at
   * y 12 and fontHeight + 4 apart. The selected row is white and the others grey.
   */
  private void paintOptions(Graphics g) {

        int optionY = 12;

        // 清除屏幕
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 对于每个选项
        for (int i = 0; i < optionItems.length; i++) {  // for each item

            // 当前选中项为白色
            if (menuCursor == i) {
              g.setColor(0xffffff);
            } else {
              g.setColor(0x333333);
            }

            // 绘制项目
            g.drawString(optionItems[i][0] + optionItems[i][settings[i] + 1],
                         26, optionY, Graphics.LEFT | Graphics.TOP);
            optionY += fontHeight + 4;
        }
    }

    /**
     * When vibration is enabled it pulses the vibra motor, then draws the failure title and lines.
     * After 20 frames it resets the mission to 0 and returns to the title menu.
     */
    private void paintFailure(Graphics g) {

       if(settings[2] == 0) {
        // Starts happen on frames where f % 15 == 1 and stops where f % 10 == 8. Before the exit,
        // that gives a start at 1, a stop at 8, a start at 16 and a stop at 18.
        if(frameCount % 15 == 1) {
              try { DeviceControl.startVibra(20, 200); }
              catch(Exception e) { e.printStackTrace(); }
        }
        else if(frameCount % 10 == 8) {
              DeviceControl.stopVibra(); }
       }

       g.setColor(0xffffff);
       g.drawString("\u4efb\u52a1\u5931\u8d25",
                    screenWidth / 2, screenHeight / 2 - 30, Graphics.HCENTER | Graphics.TOP);

       g.setColor(0xffffff);
        for(int i = 0; i < failureLines.length; i++) {
                g.drawString(failureLines[i], 10, screenHeight / 2 - 14 + (16 * i),
                             Graphics.LEFT | Graphics.TOP);
        }

       // A failure drops all mission progress, so a new run from the menu begins at mission 0
       // unless Continue loads savedMission.
       if(frameCount > 20) {
          missionIndex = 0;
          setState(stateMainMenu);
       }
    }

    /**
     * Draws the completion title, the kill count and the armour-loss percentage from the battle
     * scene. After 20 frames it sends the right soft key, which forwards to fire and so opens the
     * next briefing or returns to the menu.
     */
    private void paintSuccess(Graphics g) {

      //绘制任务成功屏幕
      g.setColor(0xffffff);
      g.drawString("\u4efb\u52a1\u5b8c\u6210",
                    screenWidth / 2, screenHeight / 2 - 30, Graphics.HCENTER | Graphics.TOP);

      String scoreText = null;
      for(int i = 0; i < successLabels.length; i++) {
         if(i == 0) {
             // The kill line shows bombsDestroyed, with extraText added only when
             // dronesDestroyed is positive.
             scoreText = successLabels[i] + battleScene.model.bombsDestroyed;
             if(battleScene.model.dronesDestroyed > 0) {
                 scoreText += battleScene.model.extraText;
             }
         } else if(i == 1) {
             // The damage line shows the armour lost, in percent of maxArmour, in integer math.
             // For example, armour 847 of 1130 gives 28300 / 1130 = 25. A maxArmour of zero
             // throws ArithmeticException.
             scoreText = successLabels[i] + (((battleScene.config.maxArmour - battleScene.config.armour) * 100) / battleScene.config.maxArmour) + " %";
         }
         g.drawString(scoreText,10,screenHeight / 2 - 14 + (16 * i),
                           Graphics.LEFT | Graphics.TOP);
      }

       // Goes through keyPressed rather than calling setState directly, so the automatic exit
       // follows the same mission-advance rules as a manual key press.
       if(frameCount > 20) {
          keyPressed(-7);
       }

    }

    // ############################################################
    // ## Graphics Helper Code
    // ############################################################

    private void paintUpArrow(Graphics g, int x, int y) {
        // Tip pixel at (x, y), widening to 5 pixels over three rows.
        g.drawLine(x,y,x,y);
        g.drawLine(x-1,y+1,x+1,y+1);
        g.drawLine(x-2,y+2,x+2,y+2);
    }

  private void paintDownArrow(Graphics g, int x, int y) {
        // Mirror of the up arrow: 5 pixels wide at y, narrowing to a single pixel at y + 2.
        g.drawLine(x-2,y,x+2,y);
        g.drawLine(x-1,y+1,x+1,y+1);
        g.drawLine(x,y+2,x,y+2);
  }

    //################ Asset Loading Methods ###############

    private void loadNextAsset() {

        // 如果这是最后一步，则跳到标题屏幕
        if (loadStep == 10) {
            // Step 10 only changes state. The step counter does not advance past it, and no asset
            // is loaded on this call.
            setState(stateMainMenu);
            return;
        }

        // 加载单个游戏资产
        try {
          // Sounds load at steps 5 and 6 and the seat image at step 7. The outer catch lets a
          // failure in one step be printed while loading carries on to the next step.
          switch (loadStep) {

             case 0:
                break;

              case 1:
                break;

              case 2:
                break;

              case 3:
                break;

              case 4:
                break;

              // 加载声音
              case 5:
                // The sound slots match the playSound ids used by setState: 0 main menu, 2 battle,
                // 3 failure, 4 success, 5 briefing and story.
                sounds[0] = loadSound("/title.ott",1);
                sounds[1] = loadSound("/end.ott",1);
                sounds[2] = loadSound("/fight.ott",1);
                break;
              case 6:
                sounds[3] = loadSound("/lose.ott",1);
                sounds[4] = loadSound("/win.ott",1);
                sounds[5] = loadSound("/mission.ott",1);
                break;

               case 7:

                try{
                  // seatImage is drawn by paintBanner on every briefing frame, so it has to be
                  // loaded before the first briefing.
                  seatImage = Image.createImage("/seat.png");
                } catch(IOException e) { e.printStackTrace(); }
                break;

              case 8:
                break;

              case 9:
                break;

              case 10:
                break;
            }
        }
        catch(Exception e) { e.printStackTrace(); }

        // 每隔8次尝试收集垃圾
        if (loadStep % 8 == 0) {
            // Runs at steps 0 and 8, the only values in 0 to 9 divisible by 8.
            Runtime.getRuntime().gc();
        }


        if (loadStep == 8) {
          }

        // 冲洗并重复
        loadStep++;
    }

    // ################ Game Methods #####################

   protected void startBattle() {
        // 开始战斗
        battleScene = new GameView(this,missionIndex);
        // The new scene is assigned before the state becomes stateGame. paintGame and the run loop
        // test the state first, so they always find this scene and never an earlier one. setState
        // then starts sound 2.
        setState(stateGame);
    }

    // ################ Input Methods (Handle User Input) ########################

    protected void keyPressed(int keyCode) {

        // 如果需要，直接进入菜单
        if (state == stateSplash || state == stateLogo || state == stateWebsite) {
            // Any key skips the remaining intro screens and goes straight to loading, whichever
            // intro screen is showing.
            setState(stateLoading);
            return;
        }

        // Arrow handling below switches on this game action. The soft keys are recognised by their
        // raw key codes, -6 and -7.
        int action = getGameAction(keyCode);


        // 处理左功能键引起的关闭事件
        if (keyCode == -6) {

          // The left soft key acts as fire on menu-like screens by calling keyPressed again with
          // FIRE's key code. During play it first opens the pause menu, and a second press
          // confirms the highlighted item.
          switch (state) {

            // 控制菜单或游戏
            case stateMainMenu:
            case stateHelp:
            case stateOptions:
            case stateBriefing:
            case stateFailure:
            case stateSuccess:
              // The recursive call goes through the fire branch below, since the -6 code is no
              // longer involved.
              keyPressed(getKeyCode(FIRE));
              break;

            case stateGame:
              if(inPauseMenu) {
                  keyPressed(getKeyCode(FIRE));
                  break;
              } else {
               // Opening the pause menu stops battle ticks in the run loop, and the frame and
               // cursor are reset so the menu starts on Resume.
               inPauseMenu = true;
               frameCount  = 0;
               menuCursor  = 0;
               break;
              }
            default:
              break;
          }

        }

        // 处理右功能键引起的事件
        else if (keyCode == -7) {

          // The right soft key backs out of a screen. It leaves credits and options for the title
          // menu, skips the story, returns from help text to the topic list, closes the pause
          // menu, and acts as fire on success.
          switch (state) {

            case stateCredits:
             setState(stateMainMenu);
             // Restores the normal menu pace after credits switched it to 8 ms.
             frameDelay = 50;
             break;

            case stateOptions:
             setState(stateMainMenu);
             break;

            case stateStory:
              setState(stateBriefing);
              break;

            case stateHelp:
              if(textMode == 0) {
                if(inPauseMenu) {

                  // Help opened from the pause menu returns to the paused battle. The state is
                  // assigned directly, with no setState, so the sound and battle stay as they
                  // were. inPauseMenu is cleared for one synchronous repaint, so the scene draws a
                  // full frame as backdrop, and then set again so paintGame overlays the menu.
                  state = stateGame;
                  inPauseMenu = false;
                  this.repaint();
                  this.serviceRepaints();
                  inPauseMenu = true;
                  frameCount  = 0;
                  menuCursor  = 0;
                } else {
                  setState(stateMainMenu);
                }
              } else {
                // menuCursor is left as it was, so the topic that was just read stays highlighted.
                textMode = 0;
                textTop = 10;
              }
              break;

            case stateGame:
              if(inPauseMenu) {
                // Clearing the flag resumes battle ticks on the next pass of the run loop.
                inPauseMenu = false;
                menuCursor  = 0;
              }
              break;

            case stateSuccess:
                // Success treats back like fire, so both keys advance to the next mission.
                keyPressed(getKeyCode(FIRE));
                break;

            case stateBriefing:
                startBattle();
                break;

            case stateFailure:
                setState(stateMainMenu);
                break;

            default:
                break;
          }
        }

        // 处理方向键事件
        else {

            // Up and down move the cursor of whichever list is showing, or flip help pages. Fire
            // confirms, and during unpaused play these keys go to the battle scene.
            switch (action) {

             // 向上、数字2 Up or Number 2
             case UP:
             case KEY_NUM2:

               switch (state) {

                  case stateHelp:
                    if(textMode == 1) {
                        // 显示上一页
                        if(pageStart >= linesPerPage) {
                           // Moves back only when a full page lies before the current one. Going
                           // back always shows a full page, for example with 12 lines a page,
                           // pageStart 24 becomes 12 and pageEnd 24.
                           pageStart -= linesPerPage;
                           pageEnd = pageStart + linesPerPage;
                        }
                    } else if (menuCursor > 0) { // if there is some place to go
                        menuCursor--; // move selection
                    }
                    break;

                  case stateMainMenu:

                    if (menuCursor > 0) { // if there is some place to go
                        menuCursor--; // move selection
                    }
                    break;

                  case stateOptions:

                    if (menuCursor > 0) { // if there is some place to go
                        menuCursor--; // move selection
                    }
                    break;

                  case stateGame:

                    if(inPauseMenu) {
                      if (menuCursor > 0) { // if there is some place to go
                          menuCursor--; // move selection
                      }
                    } else {
                      battleScene.keyPressed(keyCode,action);
                    }
                    break;
                }

              break;

              // 向下、数字8 Down or Number 8
              case DOWN:
              case KEY_NUM8:

               switch (state) {

                  case stateMainMenu:

                      // The cursor stops at the last item without wrapping. Every list in this
                      // switch behaves the same way.
                      if (menuCursor < (titleMenuItems.length - 1)) {
                          menuCursor++; // scroll selection down
                      }
                      break;

                  case stateGame:

                    if(inPauseMenu) {
                        // if there is some place to scroll down to
                        if (menuCursor < (pauseMenuItems.length - 1)) {
                            menuCursor++; // move selection
                        }
                    } else {
                        // Handle game key presses
                         battleScene.keyPressed(keyCode,action);
                    }
                    break;

                  case stateOptions:
                      if (menuCursor < (optionItems.length - 1)) {
                          menuCursor++; // move selection
                      }
                      break;

                  // 显示下一个要显示的页面
                  case stateHelp:
                    if(textMode == 1) {
                         // 如果当前页面后还有文本，显示下一页
                        if(pageLines.length > pageStart + linesPerPage) {
                           // Advances only while lines remain past the current page, and the last
                           // page is cut short. With 30 lines and 12 a page, pageStart 12 becomes
                           // 24, and pageEnd becomes 30 instead of 36.
                           pageStart += linesPerPage;
                           if(pageLines.length > pageStart + linesPerPage) {
                              pageEnd = pageStart + linesPerPage;
                           } else {
                              pageEnd = pageLines.length;
                           }
                        }
                    } else if (menuCursor < (helpTopics.length - 1)) {
                      menuCursor++; // scroll selection down
                    }
                    break;
                }

              break;

              // 开火、数字5
              case FIRE:
              case KEY_NUM5:
               switch (state) {

                 case stateHelp:
                   // Fire pages forward like Down, but on the last page it closes the text and
                   // returns to the topic list.
                   if(textMode == 1) {
                       // 翻到下一页，没有更多页时返回菜单
                       if(pageLines.length > pageStart + linesPerPage) {
                          pageStart += linesPerPage;
                          if(pageLines.length > pageStart + linesPerPage) {
                             pageEnd = pageStart + linesPerPage;
                          } else {
                             pageEnd = pageLines.length;
                          }
                       } else {
                          textMode = 0;
                          textTop = 10;
                       }
                   } else {
                      // 显示任务简要说明
                      textMode = 1;
                     // menuCursor picks the text, so helpTexts needs one entry per
                     // helpTopics entry (four).
                     pageLines  = NuclearCrisis.instance.wrapText(helpTexts[menuCursor],
                                                  screenWidth - (margin * 2), fontMenu);
                      // Every text opens on its first page.
                      pageStart = 0;
                      // Whole rows that fit between the top and bottom margins. With a 208-pixel
                      // screen and a 14-pixel font, (208 - 10) / 16 gives 12 rows.
                      linesPerPage = (screenHeight - (margin * 2))/(fontHeight + 2);
                      // Centres the page block vertically: (208 - 12 * 16) / 2 + 1 = 9 in the same
                      // example.
                      textTop = ((screenHeight - (linesPerPage * (fontHeight + 2)))/2) + 1;
                      // A text that fits on one page ends at its own length. Otherwise the first
                      // page holds linesPerPage lines.
                      if(linesPerPage >= pageLines.length) {
                         pageEnd = pageLines.length;
                      }
                      else {
                         pageEnd = pageStart + linesPerPage;
                      }
                   }
                   break;
                 case stateMainMenu:

                  // A new game always starts from mission 0 and shows the story before the
                  // briefing.
                  if (menuCursor == 0) { // new mission
                      missionIndex = 0;
                      setState( stateStory);
                  } else if (menuCursor == 1) { // continue
                      // go back into the game
                      missionIndex = savedMission;
                   // Continue skips the story and goes straight to the briefing for the saved
                   // mission.
                   setState(stateBriefing);
                  } else if (menuCursor == 2) { //options menu
                      setState(stateOptions);
                  } else if (menuCursor == 3) { // Help
                    setState(stateHelp);
                 } else if (menuCursor == 4) { //credits
                      setState(stateCredits);
                      // Set after setState, which does not touch frameDelay, so the faster credit
                      // scroll takes effect.
                      frameDelay = 8;
                  } else {            // quit
                      setState(stateQuit);
                  }
                  break;

                 case stateOptions:

                   switch(menuCursor) {

                      case 0:
                      // Enabling sound stores 0 before calling playSound, because playSound checks
                      // settings[0] and the menu tune would otherwise stay silent.
                      if(settings[0] == 1) {
                         settings[0] = 0;
                         playSound(0,1);
                      } else {
                         settings[0] = 1;
                         // Disabling sound stores 1 and stops the current tune, and every later
                         // playSound call then does nothing.
                         stopSound();
                      }
                      break;

                    case 1:

                      if(settings[1] == 1) {
                         settings[1] = 0;
                         // The backlight level changes at once, and the stored value is also what
                         // saveSettings keeps on Quit.
                         try { DeviceControl.setLights(0,100); }
                         catch(Exception e) { e.printStackTrace(); }
                      } else {
                         settings[1] = 1;
                         try { DeviceControl.setLights(0,50); }
                         catch(Exception e) { e.printStackTrace(); }
                      }
                      break;

                    case 2:

                      // Vibration only affects paintFailure, which reads settings[2] on every
                      // frame, so the toggle needs no immediate device call.
                      if(settings[2] == 1) {
                         settings[2] = 0;
                      } else {
                         settings[2] = 1;
                      }
                      break;

                  }
                  break;

                  case stateStory:
                      // Fire on the story goes through the right soft key handler, which opens the
                      // briefing.
                      keyPressed(-7);
                      break;

                  case stateGame:

                      if(inPauseMenu) {
                        switch (menuCursor) {
                           case 0:
                              // Resume only clears the pause flag, and the scene was never
                              // stopped, so play continues from where it was.
                              inPauseMenu = false;
                              menuCursor = 0;
                              break;

                           case 1:
                               // Save only records the current mission in savedMission. It is
                               // written out by saveSettings on Quit, and main menu Continue
                               // starts from it.
                               savedMission = missionIndex;
                               inPauseMenu = false;
                               menuCursor = 0;
                               break;
                           case 2:
                              // The pause menu stays flagged while in the help. The right
                              // soft key handler for stateHelp relies on this flag to go
                              // back to the paused battle instead of the main menu.
                              setState(stateHelp);
                              break;

                           case 3:
                             menuCursor = 0;
                             inPauseMenu = false;
                             // The state changes before the scene is dropped, so paint takes a
                             // non-game branch. The run loop reads the scene once and skips a null
                             // one.
                             setState(stateMainMenu);
                             battleScene = null;
                             break;
                        }
                      } else {
                        battleScene.keyPressed(keyCode,action);
                      }
                      break;

                 case stateSuccess:
                   // With six enemy rows, missions 0 to 4 advance to the next briefing and mission
                   // 5 returns to the title menu. For example, success at mission 4 opens briefing
                   // 5.
                   if(missionIndex < 5) {
                     missionIndex++;
                     setState(stateBriefing);
                   } else {
                     setState(stateMainMenu);
                   }
                   break;

                 case stateFailure:
                   // Fire skips the rest of the failure screen. missionIndex keeps its value here,
                   // unlike the automatic exit in paintFailure.
                   setState(stateMainMenu);
                   break;

                case stateBriefing:
                    startBattle();
                    break;

                default:
                  break;
               }

               break;

              // 左右方向、数字4、数字6
              case LEFT:
              case KEY_NUM4:
              case RIGHT:
              case KEY_NUM6:

                switch (state) {
               case stateGame:
                   if(!inPauseMenu) {
                     // Turning keys reach the scene only while no pause menu is showing, and every
                     // other state ignores them.
                     battleScene.keyPressed(keyCode,action);
                   }
                   break;

                 default:
                break;
             }

             break;

            // 处理单个关键事件
            default:
              // Check for custom keys
              if( keyCode == KEY_NUM1 || keyCode == KEY_NUM3 ||
                    keyCode == KEY_NUM7 ) {
                  // Keys 1, 3 and 7 reach this branch when getGameAction gives them none of the
                  // actions handled above. They are forwarded raw to the battle scene during play.
                  if(state == stateGame) {
                      battleScene.keyPressed(keyCode,action);
                  }
              }
              break;

            } // 结束动作开关结构

      } // 结束其他状态

    }

    /************************************************************
     *
     * Overview:     处理按键释放事件
     *
    ***********************************************************/
    protected void keyReleased(int keyCode) {

      // The scene receives releases only during stateGame, the same state in which it receives
      // presses.
      int action = getGameAction(keyCode);

      if(state == stateGame) {
        // Lets the scene end a held-key action, such as acceleration, when the key is let go.
        battleScene.keyReleased(keyCode,action);
      }
    }

    // 主游戏逻辑与线程类相关联，处理主要
    // 基于状态的游戏循环游戏和输入方法
    public void run() {
        // Each pass does one tick or one sleep, then a synchronous repaint. State changes made
        // inside paint methods therefore take effect before the next pass.
        while (running) {

          // Only an unpaused battle calls battleScene.tick() here; every other state, and the
          // pause menu, sleeps frameDelay ms instead. So frameDelay paces the menus, and this loop
          // adds no sleep during play. The scene is read once, since Quit from the pause menu
          // drops it on the key thread while this loop may still see the battle unpaused.
          GameView scene = battleScene;
          if(state == stateGame && !inPauseMenu && scene != null) { // 如果活动游戏，则更新和调用 If active game update and call
            scene.tick();
          } else {
            // 帧延迟
            sleepMillis(frameDelay);
          }

          // 总是重画和服务画
          this.repaint();
          // serviceRepaints blocks until the requested paint has run, so frames do not pile up and
          // frameCount advances in step with this loop.
          this.serviceRepaints();
        }
    }

    /**
     * An interrupted sleep is ignored, and the loop simply goes on to its repaint.
     */
    private void sleepMillis(long n) {
        try {
            Thread.sleep(n);
        } catch (Exception e) {
        }
    }

    /**
     * running is set before the thread starts, so the loop's first check passes.
     */
    public void startThread() {
        // 启动主线程
        running = true;
        // The canvas itself is the Runnable, so the thread runs this class's run method.
        thread    = new Thread(this);
        thread.start();
    }

    /**
     * Clears the flag, then waits for the loop to finish its current pass before dropping the
     * thread reference.
     */
    public void stopThread() {
        // 终止线程
        running = false;

        try {
            if (thread != null) {
                  // After join returns, no tick or repaint from the old thread can still be
                  // running.
                  thread.join();
                  thread  = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects at least four values: sound, backlight and vibration settings, then the saved
     * mission. The fourth is narrowed to a byte. Only the fields are updated, and the backlight is
     * not re-applied here.
     */
    public void applySettings(int [] loadedSettings) {

        settings[0] = loadedSettings[0];
        settings[1] = loadedSettings[1];
        settings[2] = loadedSettings[2];
        savedMission = (byte) loadedSettings[3];
    }

    // #############################################################
    // ## Utility Code
    // #############################################################

    protected void playSound(int soundID, int loops) {

      // Plays only when sound is enabled. Asking for the id already recorded as current does
      // nothing unless loops is 0, which stops the old sound and starts again.
      if( settings[0] == 0 ) {

        // setState clears currentSound first, so on a state change this test only skips when
        // stopSound could not clear the id because its slot was empty.
        if (currentSound != soundID || loops == 0) {
            if (currentSound != -1) {
                stopSound();
            }
            if (sounds[soundID] != null) {
            // Gain is set before every play, so each tune starts at the same level.
            sounds[soundID].setGain(100);
                sounds[soundID].play(loops);
            }
        }
      }

      // Recorded even when muted or when the slot is empty. A later stopSound then works on this
      // id.
      currentSound = soundID;
    }

    private void stopSound() {
        // Stops the sound only if it is actually playing. currentSound is cleared only when its
        // slot holds a loaded sound.
        if (currentSound != -1) {
            if (sounds[currentSound] != null) {

            if(sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
                  sounds[currentSound].stop();
                }

                currentSound = -1;
           }
        }
    }

    /**
     * Reads a whole resource into memory in 1 KB chunks and wraps the bytes in a Sound of the
     * given type. A missing resource makes getResourceAsStream return null, and the read then
     * fails. Any exception is printed and null is returned, which leaves that sound slot empty.
     */
    private Sound loadSound(String filename, int mediaType) {
        // create sound :
        Sound mySound = null;

        try {
            InputStream is = this.getClass().getResourceAsStream(filename);
            byte[] b = new byte[1024];

            int read  = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // 读取资源数据
            while ((read = is.read(b)) != -1) {
                // Appends only the bytes actually read, so a short final chunk adds no stale data.
                baos.write(b, 0, read);
            }
            is.close();
            // The Sound is built only after the stream is fully read and closed.
            mySound = new Sound(baos.toByteArray(), mediaType);
            return mySound;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, with mySound still null.
        return mySound;
    }

    protected void showNotify() {
    }

   /**
    * When the canvas is hidden during play, the pause menu is forced on, so the run loop stops
    * ticking the battle until the player resumes.
    */
   protected void hideNotify() {

        // Other states keep running while hidden, since they only animate menus or text.
        if( state == stateGame ) {
          inPauseMenu   = true;
          frameCount    = 0;
          menuCursor    = 0;
        }

        // Do not pause thread for splash, logo or loading screen...
    }

  /**
   * Draws an outline by painting the text eight times in outlineColor, offset by one pixel in each
   * direction, and then once in color at the exact position. Every call makes nine drawString
   * calls.
   */
  protected void paintOutlinedText(Graphics g,String text,int xcoord,int ycoord,
                                          int alignment, int outlineColor, int color) {

        g.setColor(outlineColor);
        // 绘制前轮廓文字

        g.drawString(text, xcoord - 1, ycoord - 1, alignment);
        g.drawString(text, xcoord - 1, ycoord + 1, alignment);
        g.drawString(text, xcoord - 1, ycoord, alignment);
        g.drawString(text, xcoord, ycoord - 1, alignment);
        g.drawString(text, xcoord, ycoord + 1, alignment);
        g.drawString(text, xcoord + 1, ycoord - 1, alignment);
        g.drawString(text, xcoord + 1, ycoord + 1, alignment);
        g.drawString(text, xcoord + 1, ycoord, alignment);

        // The centre copy is drawn last, so it sits on top of the outline copies.
        g.setColor(color);
        g.drawString(text, xcoord, ycoord, alignment);
   }

}
