/**
 * Runs small built-in text scripts against the current stage. startScript loads a script from
 * getScript by id, resets lineIndex to 0 and sets running. Each runCurrentCommand call then
 * handles the single line at lineIndex. It splits the line on spaces with nextWord, maps the first
 * word through getCommand to an index in commandNames, and applies the result to
 * StageScene.instance, DrawUtil or GameCanvas.instance. Most commands advance lineIndex by one, so
 * one line runs per call. DYString holds its line for ten calls, and CreatTalkBox does not
 * advance. Exit clears running and resets lineIndex to 0.
 */
public class ScriptRunner {
    // 脚本变量
    public static int[] scriptVars = new int[500];

    // 当前运行的脚本和指令序号
    public int lineIndex;
    /**
     * Set only by startScript from getScript; null when the id has no script, in which case
     * runCurrentCommand fails on its first read.
     */
    public String[] scriptLines; //脚本字符串数组

    // 运行状态
    public boolean running;
    public boolean paused = false;
    /**
     * Shrinks as nextWord consumes words from the front; runCurrentCommand refills it from
     * scriptLines[lineIndex] on every call.
     */
    String strCommand;          //命令行中尚未读取的部分
    String strWord;             //命令行的某一个单词
    /**
     * The position of each name is the number tested by the switch in runCurrentCommand, so
     * inserting or reordering names changes which case a script word runs.
     */
    String[] commandNames={
            "Exit",             //停止
            "PlaySound",        //播放音效
            "LoadMap",          //加载地图
            "setViewXY",        //设置视角
            "LoadMapWithWarpZone",
            "SetNpcFace",       //设置NPC朝向
            "setSwordSoul",     //设置剑灵
            "SetPlayerFace",    //设置人物朝向
            "drawOnePic",       //画静态画面
            "setHeroPosition",  //设置人物X和Y
            "setPlayXY",            //设置人物朝向和X、Y
            "setHeroDir",       //设置人物朝向
            "MovePlayer",       //移动人物位置
            "HeroUseSkill",     //英雄使用技能
            "writeMission",     //写任务信息
            "drawTempString",   //画临时字符串
            "CreatTalkBox",     //显示对话框
            "toMenu",           //跳转菜单
            "SetEvent",         //设置事件
            "setHeroInit",      //设置主角初始化
            "setMapDate",       //设置地图数据
            "MovieMonster",     //移动怪物
            "setMonXY",        //设置怪物XY
            "monsterAtt",       //怪物攻击
            "getDoorEventValue",    //获取门事件配置数值
            "GiveHeroItem",     //给英雄物品
            "ChooseDoor",       //选中门
            "deleteNpc",        //删除Npc
            "moveNpc",          //移动Npc
            "drawRgbBlackcreen",
            "makeWarpZone",
            "ToRunScript",      //跳转到运行脚本
            "drawOneBeam",      //画一个光束
            "earthquake",       //地震
            "DYString",         //显示目标字符串
            "NextMap",          //下一张地图
            "GameOver",
            "Win"
    };

    /**
     * Counts how many calls the current DYString line has been handled; it returns to 0 on the
     * tenth.
     */
    public int   talkCount =0;

    public static int stageIndex = 0;

    Settings listener = null;

    /**
     * Written by getScript before it chooses a script, so it holds the last requested id even when
     * no script matched.
     */
    int scriptId = 0;

    public void startScript(int id){
        StageScene.instance.menuIndex = 0;
        //运行脚本前，设置脚本指针停留在第0行
        lineIndex = 0;
        scriptLines = getScript(id);
        // Set even when getScript returned null.
        running = true;
    }

    /*
     * 从strCommand中取出下一个单词
     */
    public String nextWord() {
        // Words are split on the ASCII space only; the full-width punctuation in the dialogue text
        // does not split it.
        int idx = strCommand.indexOf(" ");
        // With no space left, the remainder is returned without being consumed and strWord is not
        // updated, so another call returns the same last word again.
        if (idx == -1)
            return strCommand;          //没有空格时返回剩余的整行
        strWord = strCommand.substring(0, idx);
        // The space itself is dropped; with two spaces in a row the next call finds one at index 0
        // and returns an empty word. Example: "setPlayXY 1 100 130" yields "setPlayXY", "1" and
        // "100" from this branch, then "130" from the no-space branch.
        strCommand = strCommand.substring(idx + 1, strCommand.length());    //去掉已读取的单词
        return strWord;
    }
    private int getCommand(String command) {
        int id = 0;
        for(int i=0;i<commandNames.length;i++){
            // Matching uses endsWith and stops at the first hit in array order, so a word with
            // extra leading characters still matches. A word that matches no name leaves id at 0,
            // which runCurrentCommand treats as Exit.
            if(command.endsWith(commandNames[i])){
                id=i;
                break;
            }
        }
        return id;  //返回命令，所指的命令数字
    }
    public void runCurrentCommand(){
        /* 分析当前命令*/
        strCommand = scriptLines[lineIndex];
        // The first word is the command name; every later nextWord call in a case reads that
        // command's arguments in order.
        strWord = nextWord();
        // Index values without a case here change nothing, not even lineIndex.
        switch (getCommand(strWord)) {
            case 0:  //"Exit":// end the script
                // Besides stopping the runner, Exit clears StageScene's pause, resets
                // dialogSlideStep to 1 and drops the dialog portrait before the next script
                // starts.
                running = false;
                lineIndex = 0;
                StageScene.instance.paused = false;
                StageScene.instance.dialogSlideStep = 1;
                StageScene.instance.dialogPortrait = null;
                break;
            case 3: //"setViewXY":
                // Integer.parseInt throws NumberFormatException when an argument is not a number.
                int x = Integer.parseInt(nextWord());
                int y = Integer.parseInt(nextWord());
                StageScene.instance.map.setPosition(x, y);
                lineIndex++;
                break;
            case 10: //"setPlayXY":
                // Arguments come in the order facing, x, y, so "setPlayXY 1 100 130" sets facing 1
                // and position (100, 130).
                int face = Integer.parseInt(nextWord());    //朝向
                x = Integer.parseInt(nextWord());
                y = Integer.parseInt(nextWord());
                StageScene.instance.hero.setFacing(face);
                StageScene.instance.hero.setPosition(x, y);
                lineIndex++;
                break;
            case 11: //"setHeroDir":
                int dir = Integer.parseInt(nextWord());
                StageScene.instance.hero.cycleStandFrame();
                StageScene.instance.hero.setFacing(dir);
                lineIndex++;
                break;
            case 15: //"drawTempString":
                String strTemp = nextWord();
                // Sets the message and its timer once, then moves on to the next line.
                DrawUtil.messageTimer = 8;
                DrawUtil.message = strTemp;

                lineIndex++;
                break;
            case 16: //"CreatTalkBox":
                // The name is one word and the text is everything after it. The text keeps its
                // whole length only while it contains no ASCII space, which holds for every
                // dialogue line in getScript.
                int role = Integer.parseInt(nextWord());
                String name = nextWord();
                String text= nextWord();
                StageScene.instance.setDialog(role, name, text);
                // lineIndex is not advanced, so this method alone keeps re-reading this line and
                // calling setDialog on each call.
                break;
            case 29: //"drawRgbBlackcreen":
                // Two numbers in order: "drawRgbBlackcreen 2 1" sets dimAlpha 2 and dimType 1.
                StageScene.instance.dimAlpha = Integer.parseInt(nextWord());
                StageScene.instance.dimType = Integer.parseInt(nextWord());
                lineIndex++;
                break;
            case 34: //"DYString":
                String strMission = nextWord();
                // Each repeat resets the timer to 8, so the message stays set while this line is
                // held.
                DrawUtil.messageTimer = 8;
                DrawUtil.message = strMission;
                // 执行10次后清除字符串并进入下一行
                talkCount++;
                // Example: the line is handled on ten successive calls; on the tenth, the timer
                // drops to 0, the counter resets and lineIndex moves to the following line.
                if(talkCount==10)
                {
                    DrawUtil.messageTimer = 0;
                    talkCount=0;
                    lineIndex++;
                }
                break;
            case 35: //"NextMap":
                // Only raises the flag and moves on; the map change itself is not done in this
                // class.
                StageScene.isNewMap = true;
                lineIndex++;
                break;
            case 36: //"GameOver":
                // A new StoryScreen is built each time and stored in GameCanvas before the switch.
                // Exit follows in the script, and the next call stops the runner.
                GameCanvas.instance.storyScreen = new StoryScreen(1);   //游戏结束
                GameCanvas.instance.setScene(GameCanvas.instance.storyScreen);
                lineIndex++;
                break;
            case 37: //"Win":
                GameCanvas.instance.storyScreen = new StoryScreen(2);   //胜利
                GameCanvas.instance.setScene(GameCanvas.instance.storyScreen);
                lineIndex++;
                break;
        }
    }


    // 绑定监听器
    public void setListener(Settings listener){
        this.listener = listener;
    }

    // 设置脚本变量
    public void setScriptVar(int index, int value){
        // scriptVars is static, so every ScriptRunner shares it. index must be 0 to 499, or
        // the array access throws.
        this.scriptVars[index] = value;
    }

    /**
     * Returns the id of the most recent getScript call, which startScript makes.
     */
    public int getScriptId(){
        return this.scriptId;
    }


    /*
    * 剧本编号：
    *
    * 0-10 关卡开场对话
    * 99 目标达成，进入下一张地图
    * 100 游戏结束
    * 101 胜利
     */
    public String[] getScript(int scriptId) {
        // Ids other than 0 to 10, 99, 100 and 101 fall through the switch and return null.
        String[] script = null;
        this.scriptId = scriptId;

        switch (scriptId) {
            case 0:
                // Scripts 0 to 10 share one shape: a dim step with type 1, the hero placed, dim
                // values stepping 3, 2, 1, then 0 with type 0, one dialogue line, the goal message
                // for ten calls, and Exit. They differ only in start position and dialogue.
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 130",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 关羽在此，尔等受死！大哥让我用我的武道来为你的理想开路吧！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
                break;
            case 1:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 130",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 前进前进！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
                break;
            case 2:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 115",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 看尔乃插标卖首！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
                break;
            case 3:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 130",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 愚蠢之人，受死吧！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
               break;
             case 4:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 130",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 还..不能放松！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
               break;
             case 5:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 130",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 还..不能放松！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
               break;
             case 6:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 130",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 还..不能放松！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
               break;
            case 7:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 100 130",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",
                        "CreatTalkBox 0 关羽 还..不能放松！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
               break;
            case 8:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 88 35",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",

                        "CreatTalkBox 0 关羽 挡我路者，格杀勿论！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
                break;
            case 9:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 88 35",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",

                        "CreatTalkBox 0 关羽 还..不能放松！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
                break;
            case 10:
                script = new String[]{
                        "drawRgbBlackcreen 3 1",
                        "setPlayXY 1 88 35",
                        "drawRgbBlackcreen 3 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 0 0",

                        "CreatTalkBox 0 关羽 还..不能放松！",
                        "DYString 目标:肃清！",
                        "Exit",
                };
                break;

            //目标达成
            case 99:

                // Shows the goal message for ten calls, steps the dim value up from 0 to 3 with
                // type 1, raises NextMap, then exits.
                script= new String[]{
                        "DYString 目标达成",

                        "drawRgbBlackcreen 0 1",
                        "drawRgbBlackcreen 1 1",
                        "drawRgbBlackcreen 2 1",
                        "drawRgbBlackcreen 3 1",

                        "NextMap",

                        "Exit",
                };
                break;

            //游戏结束
            case 100:
                // GameOver switches to StoryScreen(1); script 101 is the same with Win and
                // StoryScreen(2).
                script = new String[]{
                        "GameOver",
                        "Exit",
                };
                break;

            //胜利
            case 101:
                script = new String[]{
                        "Win",
                        "Exit",
                };
                break;

        }

        return script;
    }


}
