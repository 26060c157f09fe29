/*
 * Holds one stage's four-layer tile grid, loaded from a resource file, together with a view
 * offset, and uses them to draw tiles, a minimap and teleport boxes and to answer walkability
 * queries. enterStage loads tile images for some stage keys, stores the key on StageScene.instance
 * and then calls loadStage. loadStage reads the grid and derives the pixel size and scroll limits
 * from screenWidth and screenHeight. The drawing methods read viewX and viewY, which setPosition,
 * setPositionRaw and scrollView change, and drawTiles recomputes the visible tile range on every
 * call. Layer 3 acts as the collision layer read by getTile, isWalkable and drawMinimap, while
 * spawnStageMonsters places fixed monster sets for certain keys and may start a pending script.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Several methods reach StageScene.instance and GameCanvas statics directly, so
 * StageScene.instance and its hero must exist before enterStage, drawMinimap, spawnStageMonsters
 * or spawnMonsters run.
 */
public class StageMap
{
    /** 瓦片宽度 */
    private final int tileWidth = 16;
    /** 瓦片高度 */
    private final int tileHeight = (16);
    /** 移动方向：上 */
    public final int dirUp = (0);
    /** 移动方向：下 */
    private final int dirDown = (0);
    /** 移动方向：右 */
    private final int dirRight = (1);
    /** 移动方向：左 */
    private final int dirLeft = (2);
    /** 移动方向：无操作 */
    private final int dirNone = (3);
    /** 地图总像素宽度 */
    public int mapPixelWidth;
    /** 地图总像素高度 */
    public int mapPixelHeight;
    /** 地图最大可滚动X坐标 */
    private int maxScrollX;
    /** 地图最大可滚动Y坐标 */
    private int maxScrollY;
    /** 屏幕可视宽度 */
    public int screenWidth;
    /** 屏幕可视高度 */
    public int screenHeight;
    /** 当前选中项索引 */
    private int selectedIndex;
    /** 视图边距 */
    private int viewMargin;
    /** 地图列数 */
    private int mapCols;
    /** 地图行数 */
    private int mapRows;
    /** 地图数据（4层） */
    public int[][][] tileData;
    /** 地图瓦片图片数组 */
    private Image[] tileImages;
    /** 移动方向偏移量 */
    byte[] stepOffsets = { (1), (-1), (2), (-2), (1), (-1), (0), (0) };
    /** 可视区域起始X坐标 */
    private int viewTileX;
    /** 可视区域起始Y坐标 */
    private int viewTileY;
    /** 可视区域结束X坐标 */
    private int viewEndX;
    /** 可视区域结束Y坐标 */
    private int viewEndY;
    /** 视图X坐标 */
    public int viewX;
    /** 视图Y坐标 */
    public int viewY;
    /** 传送门数量 */
    int teleportCount;
    /** 当前关卡ID */
    int currentStage=0;
    /** 地图名称数组 */
    String[] mapNames={
            "练剑池",           // 0
            "后山树林",         // 1
            "  ",         // 2
            "荷花池",           // 3
            "牛家村",           // 4
            "牛家村外",         // 5
            "姑苏城北",         // 6
            "姑苏城",           // 7
            "姑苏城南",         // 8
            "荒野",         // 9
            "青州战役",         // 10
            "颍川战役",         // 11
            "阳城战役",         // 12
            "地底熔洞二层",     // 13
            "地底熔洞三层",     // 14
            "牛家村南",         // 15
            "谷阳战役",         // 16
            "古代陵墓二层",         // 17
            "虎牢关战役",       // 18
            "北边境",           // 19
            "宛城战役",           // 20
            "塞北小镇",           // 21
            "幽暗沼泽",           // 22
            "暗沼贼穴",           // 23
            "临安城北",          // 24
            "临湖东",           // 25
            "临湖",          // 26
            "临湖西",         // 27
            "临安城-东湖",           // 28
            "临安城-闹市",         // 29
            "临安城-住宅区",      // 30
            "临安城-贫民区",      // 31
    };
    /** 是否在关卡事件中生成怪物 */
    public boolean spawnEnabled = true;

    /** 传送门数组 */
    public Settings[] teleports;
    /** 当前瓦片高亮索引 */
    int hoverIndex;
    /** 待执行的脚本ID，-1表示无 */
    int pendingAction = -1;



    /**
     * 创建地图并设置默认的可视区域尺寸
     */
    public StageMap(){
        // These defaults are the view size that loadStage uses for maxScrollX and maxScrollY and
        // that updateViewRange uses for the visible range. Change them before loadStage, because
        // the scroll limits are computed only there.
        screenWidth=176;
        screenHeight=194;
        selectedIndex=0;
        viewMargin=20;
    }
    /**
     * 初始化地图瓦片图片数组并加载指定关卡地图贴图
     * @param title 关卡标题
     * @param mapKey 关卡地图id
     */
    public void enterStage(String title,int mapKey)
    {
        // 确保瓦片图片数组已创建
        if(this.tileImages==null){
            // The array is built only when none exists, and keys not listed in the switch below
            // keep the current array and whatever images it holds.
            this.tileImages=new Image[168];
        }
        // mapKey is set before loading because drawMinimap later names the map from it.
        StageScene.instance.mapKey=mapKey;
        // Only keys 10 to 14 and 16 to 21 replace the array with a fresh one of 168 slots and load
        // its images. Every other key goes straight to loadStage.
        switch (StageScene.instance.mapKey) {
            case 13:
            case 14:
            case 10:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                if(this.tileImages!=null){
                    tileImages=null;
                }
                tileImages=new Image[168];
                // The loader is asked for indices 0 through length-1 under the "map" name, filling
                // the slots that drawTiles looks up by tile value.
                Util.loadMpngImages(tileImages,0,"map",0,tileImages.length-1);
                break;
            default:
                break;
        }
        // loadStage runs after the key and the images are in place, and it swallows its own
        // errors, so a failed map read still leaves the new key and images set.
        loadStage(mapKey);
    }
    /**
     * 加载指定关卡的地图数据文件
     * @param mapKey 要加载的关卡类型ID
     */
    public void loadStage(int mapKey) {
        int i3 = 0;
        try {
            // For mapKey 7 the resource is /stageMap001_7.dat on the class path. A missing
            // resource makes getResourceAsStream return null, the first read then fails, and the
            // catch below handles it.
            DataInputStream inputstream = new java.io.DataInputStream(
                    getClass().getResourceAsStream(
                            (new StringBuffer())
                                    .append("/stageMap001_")
                                    .append(mapKey).append(".dat")
                                    .toString()));
            // The 4-byte header holds the column count and then the row count, each as two bytes
            // with the low byte first.
            int[] buffer=new int[4];
            for (int i = 0; i < 4; i++) {
                buffer[i] = inputstream.readUnsignedByte();
            }
            // For header bytes 40,0,30,0 this gives 40 columns and 30 rows. The byte cast keeps
            // only the low 8 bits of the combined value, as a signed number.
            this.mapCols = (byte) ((buffer[1] << 8) | (buffer[0] & 0xff));
            this.mapRows = (byte) ((buffer[3] << 8) | (buffer[2] & 0xff));
            // The body stores 4 bytes per cell, so a 40 by 30 map needs 4800 bytes after the
            // header. A shorter file makes readUnsignedByte throw EOFException, which the catch
            // below takes.
            int[] sliceData=new int[mapCols*mapRows*4];
            for (i3 = 0; i3 < sliceData.length; i3++) {
                sliceData[i3] = inputstream.readUnsignedByte();
            }
            inputstream.close();
            inputstream = null;
            // tileData is indexed as [layer][row][col], and the new array replaces the old one
            // only after the whole body has been read.
            tileData=new int[4][mapRows][mapCols];
            for (int row = 0; row < mapRows; row++) {
                 for (int col = 0; col < mapCols; col++) {
                    // Cells are stored row by row, with the four layer bytes of a cell next to
                    // each other. With 40 columns, row 2 col 3 starts at 40*2*4 + 4*3 = 332.
                    int base = mapCols * row * 4 + 4 * col;
                    // The short casts leave the values unchanged, because readUnsignedByte returns
                    // 0 to 255.
                    tileData[0][row][col] = (short) sliceData[base + 0];
                    tileData[1][row][col] = (short) sliceData[base + 1];
                    tileData[2][row][col] = (short) sliceData[base + 2];
                    tileData[3][row][col] = (short) sliceData[base + 3];
                }
            }
            // With 40 columns and screenWidth 176, mapPixelWidth is 640 and maxScrollX is 464. A
            // map narrower than the screen gives a negative limit, and isBlocked then returns true
            // for every x.
            mapPixelWidth = mapCols * this.tileWidth;
            mapPixelHeight = mapRows * this.tileHeight;
            maxScrollX = mapPixelWidth -screenWidth;
            maxScrollY = mapPixelHeight -screenHeight;
        } catch (Exception e) {
            // Errors print only when Util.printErrors is set, and otherwise the failure is silent.
            // Fields assigned before the exception keep their new values.
            if (Util.printErrors){
                e.printStackTrace();
                System.out.println((new StringBuffer())
                        .append("Map LoadMap error=====").append(mapKey).toString());
            }
        }
    }
    /**
     * 释放瓦片图片资源
     */
    public void onReset() {
        // drawTiles indexes tileImages directly, so enterStage must run again before the next tile
        // draw, because only enterStage rebuilds the array.
        this.tileImages = null;
    }
    /**
     * 绘制指定地图层和移动方向的瓦片层
     * @param layer 绘制的地图层索引
     * @param direction 当前角色移动方向
     */
    public void drawTiles(int layer,int direction) {
        // The visible range is recomputed on every call, so view changes made since the last frame
        // take effect here.
        updateViewRange();
        int buffer=0;
        int buffer1= 0;
        // The index runs backwards through stepOffsets, so direction must be 0 to 7. Direction 0
        // reads index 7 (offset 0), direction 2 reads index 5 (offset -1) and direction 3 reads
        // index 4 (offset 1).
        byte shift = stepOffsets[7 - direction];
        if(StageScene.instance.autoAttack){
            // With autoAttack set, the shift moves the drawing diagonally by the same amount right
            // and up. Otherwise it moves only horizontally.
            GameCanvas.graphics.translate(shift, -shift);
        }else {
            GameCanvas.graphics.translate(shift, 0);
        }
        // Rows and columns run up to the exclusive ends set by updateViewRange, which clamps them
        // to the map, so the indexes stay inside tileData even when the view goes past the edges.
        for (int row = viewTileY; row < viewEndY; row++) {
            for (int col = viewTileX; col < viewEndX; col++) {
                // The world pixel minus the view offset gives the screen position: col 10 with
                // viewX 100 lands at 160 - 100 = 60.
                int screenX =  col  * this.tileWidth - viewX + buffer;
                int screenY =  row  * this.tileHeight - viewY + buffer1;
                int imgX=screenX-tileData[layer][row][col]%10*this.tileWidth;
                int imgY=screenY-tileData[layer][row][col]/10*this.tileHeight;
                // Tile value 255 marks an empty cell on this layer and draws nothing. Any other
                // value indexes tileImages directly.
                if (tileData[layer][row][col]!=255) {
                    // The clip is reset to the full screen before every tile, so a clip left by
                    // earlier drawing cannot cut the layer.
                    Util.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
                    Util.drawImage(tileImages[tileData[layer][row][col]], screenX, screenY, 0);
                }
            }
        }
        // This undoes the translate above with the same sign pattern. autoAttack must not change
        // between the two, or later drawing stays shifted.
        if(StageScene.instance.autoAttack){
            GameCanvas.graphics.translate(-shift, shift);
        }else {
            GameCanvas.graphics.translate(-shift, 0);
        }
    }
    /**
     * 绘制小地图
     * @param x 小地图绘制X坐标
     * @param y 小地图绘制Y坐标
     * @param maxW 小地图最大宽度
     * @param maxH 小地图最大高度
     */
    public void drawMinimap(int x,int y ,int maxW,int maxH){
        // mapKey indexes mapNames, so it must be between 0 and 31.
        String name=mapNames[StageScene.instance.mapKey];
        // The label box adds 2 pixels of padding on each side of the name. It is aligned to the
        // right edge of the screen and sits 2 pixels above the minimap's top at y.
        int nameW=GameCanvas.font.stringWidth(name)+4;
        int nameH=GameCanvas.fontHeight+4;
        int borderX=GameCanvas.screenWidth-nameW;
        int borderY=y - nameH-2;
        if(StageScene.instance==null) {
            Util.setColor(0x000000);
            Util.fillRect(borderX, borderY, nameW, nameH);
        }
        DrawUtil.drawBorder(0x498f8e, 0x071715, borderX, borderY, nameW, nameH);
        DrawUtil.drawColoredText(0x000000, 0x00ffff, name, borderX+2, borderY+2, 0);
        // scale is 8 because each 16-pixel tile shrinks to 2 minimap pixels, so viewX/scale is the
        // view offset in minimap pixels.
        int scale=16/2;
        // viewX/8/2 equals viewX/16, the first visible tile column, and endCol adds maxW/2 tiles
        // plus one for a partial tile. For viewX 160 and maxW 60 this gives col 10 and endCol
        // (20+60)/2+1 = 41, which is then clamped to mapCols.
        int col=viewX/scale/2;
        int row=viewY/scale/2;
        int endCol=(Math.abs(viewX / scale) + maxW) / 2 +1;
        int endRow=(Math.abs(viewY / scale) + maxH) / 2+1;
        if(endCol>mapCols){
            endCol=mapCols;
        }
        if(endRow>mapRows){
            endRow=mapRows;
        }
        if(col<0){
            col=0;
        }
        if(row<0){
            row=0;
        }
        int drawX=0;
        int drawY=0;
        // All minimap drawing below is relative to x,y. The translate is undone near the end, and
        // no path returns before that point.
        GameCanvas.graphics.translate(x,y);
        // 填充背景
        Util.setColor(0x000000);
        // The black frame is filled before the clip narrows, so its extra pixel on each side stays
        // visible around the minimap.
        GameCanvas.graphics.fillRect(-1,-1,maxW+2,maxH+2);
        // 裁剪
        Util.setClip(0,0,maxW,maxH);
        // 填充小地图背景
        Util.setColor(0x6C6C6C);
        GameCanvas.graphics.fillRect(0,0,maxW,maxH);
        // 绘制地图碰撞层
        for(int currRow=row;currRow<endRow;currRow++){
            for(int currCol=col;currCol<endCol;currCol++){
                // Each tile becomes a 2 by 2 block shifted by the view: tile 15 with viewX 160
                // sits at 30 - 20 = 10.
                drawX=currCol*2-viewX/scale;
                drawY=currRow*2-viewY/scale;
                // Only layer-3 values 0 and 2 are drawn, as a green 2 by 2 square and a red 4 by 4
                // square. The value also offsets the block, so value 2 moves it 2*2 = 4 pixels
                // left and value 0 does not move it.
                int imgX = drawX - (tileData[3][currRow][currCol] % 10) * 2;
                int imgY = drawY - (tileData[3][currRow][currCol] / 10) * 2;
                if (tileData[3][currRow][currCol] == 0) {
                    Util.setColor(0x00ff00);
                    Util.fillRect(imgX, imgY, 2, 2);
                }
                if (tileData[3][currRow][currCol] == 2) {
                    Util.setColor(0xff0000);
                    Util.fillRect(imgX, imgY, 2+2, 2+2);
                }
            }
        }
        // 绘制英雄位置
        Util.setColor(0xff00ff);
        // 绘制当前英雄位置
        int size=5;
        int half=size>>1;
        // The hero's tile times 2, minus 2, centres the 5-pixel dot, shifted by the view as the
        // tiles are. For example, hero x 100 is tile 6, which gives 12-2 = 10 with viewX 0.
        int heroX=StageScene.instance.hero.getPosX()/tileWidth*2-half-viewX/scale;
        int heroY=StageScene.instance.hero.getPosY()/tileHeight*2-half-viewY/scale;
        GameCanvas.graphics.fillArc(heroX,heroY,size,size,0,360);
        // Undoing the translate and restoring the full-screen clip returns the origin and clip to
        // their usual state for drawing after this call.
        GameCanvas.graphics.translate(-x,-y);
        Util.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }
    /**
     * 绘制传送门的框线
     */
    public void drawTeleports() {
        // Only the first teleportCount entries are drawn, and each box is put into screen space by
        // subtracting the view. For example, posX 100, halfWidth 8 and viewX 40 give x1 52 and x2
        // 68.
        for (int i = 0; i < teleportCount; i++) {
            Settings teleport=teleports[i];
            int x1=teleport.posX-teleport.halfWidth-viewX;
            int y1=teleport.posY-teleport.halfHeight-viewY;
            int x2=teleport.posX+teleport.halfWidth-viewX;
            int y2=teleport.posY+teleport.halfHeight-viewY;
            GameCanvas.graphics.setColor(0x00AA00);
            GameCanvas.graphics.drawRect(x1, y1, x2-x1, y2-y1);
            GameCanvas.graphics.setColor(0x00AAff);
            // The second outline is offset one pixel up and left of the first, and the label is
            // anchored at the box's top-left corner.
            GameCanvas.graphics.drawRect(x1-1, y1-1, x2-x1+1, y2-y1+1);
            GameCanvas.graphics.setColor(0x0FFFFF);
            GameCanvas.graphics.drawString("传送门", x1, y1, 0);
        }
    }
    /** 根据视图坐标更新可视区域的瓦片范围 */
    private void updateViewRange() {
        // For viewX 100 and screenWidth 176, columns 6 up to 18 (exclusive) are visible:
        // (100+176)/16+1 = 18, where the +1 covers a partly shown tile.
        viewTileX = viewX / this.tileWidth;
        viewTileY = viewY / this.tileHeight;
        viewEndX=(Math.abs(viewX)+screenWidth)/tileWidth+1;
        viewEndY=(Math.abs(viewY)+screenHeight)/tileHeight+1;
        if(viewEndX>mapCols){
            viewEndX=mapCols;
        }
        if(viewEndY>mapRows){
            viewEndY=mapRows;
        }
        // A negative view offset clamps the start to 0, and ends beyond the map are clamped to
        // mapCols and mapRows above.
        if(viewTileX<0){
            viewTileX=0;
        }
        if(viewTileY<0){
            viewTileY=0;
        }
    }
    /**
     * 获取指定地图层、世界坐标处的瓦片值
     * @param layer 地图层索引
     * @param x 世界X坐标
     * @param y 世界Y坐标
     * @return 该坐标处的瓦片值，越界时返回1
     */
    public int getTile(int layer,int x, int y) {
        // x < 0 is tested on its own because integer division rounds toward zero: x = -5 gives col
        // 0, which would otherwise pass the bounds check.
        int col = x / this.tileWidth;
        int row = y / this.tileHeight;
        if (x < 0 || col >= mapCols || y < 0 || row >= mapRows) {
            // Returning 1 outside the map makes isWalkable treat everything beyond the edges as
            // blocked.
            return 1;
        }
        return tileData[layer][row][col];
    }
    /**
     * 判断指定世界坐标是否可行走（不在碰撞块或边界上）
     * @param x 世界X坐标
     * @param y 世界Y坐标
     * @return 可行走返回true，否则返回false
     */
    public boolean isWalkable(int x, int y) {
        // Only layer-3 values 1 and 3 block movement, and 0, 2 or any other value counts as
        // walkable.
        if (getTile(3,x,y) == 1||
                getTile(3,x,y) == 3) {
            return false;
        }
        return true;
    }
    /**
     * 判断指定坐标是否位于可滚动范围之外
     * @param x 世界X坐标
     * @param y 世界Y坐标
     * @return 在范围外返回true，否则返回false
     */
    public boolean isBlocked(int x, int y) {
        // Both bounds are strict, so the exact edges count as blocked: with maxScrollX 464, both x
        // 464 and x 0 return true.
        if(x>0&&x<maxScrollX&&y>0&&y<maxScrollY){
            return false;
        }
        return true;
    }
    /**
     * 设置地图视图坐标
     * @param x 地图视图坐标
     * @param y 地图视图坐标
     */
    public void setPosition(int x, int y) {
        // Neither this method nor scrollView clamps the view. updateViewRange keeps the tile
        // indexes inside the map, but viewX and viewY themselves may point past it.
        viewX=x;
        viewY=y;
    }
    /**
     * 按给定偏移量滚动视图
     * @param dirX dx
     * @param dirY dy
     */
    public void scrollView(int dirX, int dirY) {
                // Offsets add to the current view, so viewX 100 scrolled by -4 becomes 96.
                viewX += dirX;
                viewY += dirY;
    }
    /**
     * 设置地图视图坐标
     * @param x 视图坐标
     * @param y 视图坐标
     */
    public void setPositionRaw(int x, int y) {
        this.viewX = x;
        this.viewY = y;
    }
    /** 获取当前视图X坐标 */
    public int getViewX() {
        return this.viewX;
    }
    /** 获取当前视图Y坐标 */
    public int getViewY() {
        return this.viewY;
    }
    /** 帧更新（无操作） */
    public void onFrame() {
    }
    /**
     * 查找包含指定坐标且类型匹配的传送门
     * @param x 世界X坐标
     * @param y 世界Y坐标
     * @param facing 传送门类型
     * @return 传送门 对象，无则返回null
     */
    public Settings findTeleportAt(int x, int y,int facing) {
        // Teleports whose facing differs are skipped before the bounds test.
        for (int i = 0; i < teleportCount; i++) {
            Settings t=teleports[i];
            // For posX 100 and halfWidth 8 the box spans 92 to 108, so x from 93 to 107 matches.
            int tx1=t.posX-t.halfWidth;
            int ty1=t.posY-t.halfHeight;
            int tx2=t.posX+t.halfWidth;
            int ty2=t.posY+t.halfHeight;
            if(facing==t.facing){
                // The test excludes the box edges, and the first teleport in array order whose
                // facing matches wins.
                if(x>tx1&&x<tx2&&y>ty1&&y<ty2){
                    return t;
                }
            }
        }
        return null;
    }
    /**
     * 根据编号查找传送门
     * @param id 传送门编号
     * @return 传送门 对象，无则返回null
     */
    public Settings findTeleportById(int id) {
        // Only the first teleportCount slots are searched, so entries past the count are ignored
        // even if the array holds them.
        for (int i = 0; i < teleportCount; i++) {
            Settings t=teleports[i];
            // The first teleport with a matching id is returned, so duplicate ids hide later
            // entries.
            if(t.id==id){
                return t;
            }
        }
        return null;
    }
    /** 移除最后一个传送门 */
    public void removeLastTeleport() {
        // The count drops first so the index points at the last live entry. The caller must ensure
        // teleportCount is above 0, or the y becomes -1.
        teleportCount--;
        // The slot still holds the released object. Only the lower count hides it from the lookups
        // and from drawTeleports.
        teleports[teleportCount].releaseMemory();
    }
    /**
     * A mapType other than 1 skips spawning and leaves pendingAction as it was, so a script id set
     * elsewhere may still run below.
     */
    public void spawnStageMonsters(int mapType, int mapKey) {
        // Only mask 1 with key codes 10 to 14 and 16 to 21 is handled. For 11, 14, 18 and 20,
        // spawning happens even when spawnEnabled is false.
        switch (mapType) {
            case 1:
                switch (mapKey) {
                    case 10:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 11:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }else {
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 12:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 13:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 14:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }else {
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 16:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 17:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 18:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }else {
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 19:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 20:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }else {
                            spawnMonsters(mapKey);
                        }
                        break;
                    case 21:
                        pendingAction = -1;
                        if(spawnEnabled){
                            spawnMonsters(mapKey);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every handled case above clears pendingAction. A script therefore runs only for other
        // keys, with an id set elsewhere, and only when saveFlag is 1.
        if(GameCanvas.instance.saveFlag==1) {
            if (pendingAction != -1) {
                // The script is started and its current command then runs at once, within this
                // call.
                StageScene.instance.controller.startScript(pendingAction);
                StageScene.instance.controller.runCurrentCommand();
            }
        }
    }
    /**
     * Each row holds a type, a level, x, y and two more values, and only the first five are
     * passed. The level is read from the hero each time a table is built, so monsters match the
     * hero's level at the moment of the call.
     */
    public void spawnMonsters(int mapKey){
        switch (mapKey) {
            case 10:{
                int[][] spawnData={
                                {0,StageScene.instance.hero.currentLevel,130,137,2,1},
                                {0,StageScene.instance.hero.currentLevel,161,209,2,1},
                                {0,StageScene.instance.hero.currentLevel,161,411,2,1},
                                {0,StageScene.instance.hero.currentLevel,161,300,2,1},
                                {0,StageScene.instance.hero.currentLevel,223,420,2,1},
                                {0,StageScene.instance.hero.currentLevel,165,584,2,1},
                                {0,StageScene.instance.hero.currentLevel,165,579,2,1},
                                {0,StageScene.instance.hero.currentLevel,292,520,2,1},
                                {0,StageScene.instance.hero.currentLevel,302,283,2,1},
                                {0,StageScene.instance.hero.currentLevel,332,199,2,1},
                };
                // One spawnMonster call runs per row, in table order, giving ten monsters for each
                // key that has a table.
                for(int[] n:spawnData){
                    StageScene.instance.monster.spawnMonster(n[0],n[1],n[2],n[3],n[4]);
                }
                break;
            }
            case 11:{
                int[][] spawnData={
                                {0,StageScene.instance.hero.currentLevel,164,137,2,1},
                                {0,StageScene.instance.hero.currentLevel,32,212,2,1},
                                {0,StageScene.instance.hero.currentLevel,42,519,2,1},
                                {0,StageScene.instance.hero.currentLevel,98,332,2,1},
                                {0,StageScene.instance.hero.currentLevel,115,431,2,1},
                                {0,StageScene.instance.hero.currentLevel,169,303,2,1},
                                {0,StageScene.instance.hero.currentLevel,343,464,2,1},
                                {0,StageScene.instance.hero.currentLevel,341,408,2,1},
                                {0,StageScene.instance.hero.currentLevel,304,137,2,1},
                                {0,StageScene.instance.hero.currentLevel,343,474,2,1},
                };
                for(int[] n:spawnData){
                    StageScene.instance.monster.spawnMonster(n[0],n[1],n[2],n[3],n[4]);
                }
                break;
            }
            // Keys 12, 16 and 18 use type 7, and keys 10, 11 and 20 use type 0.
            case 12:{
                int[][] spawnData={
                                {7,StageScene.instance.hero.currentLevel,190,137,2,1},
                                {7,StageScene.instance.hero.currentLevel,70 ,137,2,1},
                                {7,StageScene.instance.hero.currentLevel,253,137,2,1},
                                {7,StageScene.instance.hero.currentLevel,260,278,2,1},
                                {7,StageScene.instance.hero.currentLevel,127,317,2,1},
                                {7,StageScene.instance.hero.currentLevel,92,471,2,1},
                                {7,StageScene.instance.hero.currentLevel,122,532,2,1},
                                {7,StageScene.instance.hero.currentLevel,311,534,2,1},
                                {7,StageScene.instance.hero.currentLevel,404,275,2,1},
                                {7,StageScene.instance.hero.currentLevel,376,547,2,1},
                };
                for(int[] n:spawnData){
                    StageScene.instance.monster.spawnMonster(n[0],n[1],n[2],n[3],n[4]);
                }
                break;
            }
            case 16:{
                int[][] spawnData={
                        {7,StageScene.instance.hero.currentLevel,143,160,2,1},
                        {7,StageScene.instance.hero.currentLevel,384,196,2,1},
                        {7,StageScene.instance.hero.currentLevel,480,160,2,1},
                        {7,StageScene.instance.hero.currentLevel,69 ,160,2,1},
                        {7,StageScene.instance.hero.currentLevel,208,196,2,1},
                        {7,StageScene.instance.hero.currentLevel,468,285,2,1},
                        {7,StageScene.instance.hero.currentLevel,204,323,2,1},
                        {7,StageScene.instance.hero.currentLevel,69,397,2,1},
                        {7,StageScene.instance.hero.currentLevel,276,447,2,1},
                        {7,StageScene.instance.hero.currentLevel,350,310,2,1},
                };
                for(int[] n:spawnData){
                    StageScene.instance.monster.spawnMonster(n[0],n[1],n[2],n[3],n[4]);
                }
                break;
            }
            // The last two rows both give 350,530, so two monsters start at that point.
            case 18:{
                int[][] spawnData={
                        {7,StageScene.instance.hero.currentLevel,70,240,2,1},
                        {7,StageScene.instance.hero.currentLevel,230,240,2,1},
                        {7,StageScene.instance.hero.currentLevel,400,240,2,1},
                        {7,StageScene.instance.hero.currentLevel,100,240,2,1},
                        {7,StageScene.instance.hero.currentLevel,60,330,2,1},
                        {7,StageScene.instance.hero.currentLevel,40,500,2,1},
                        {7,StageScene.instance.hero.currentLevel,150,500,2,1},
                        {7,StageScene.instance.hero.currentLevel,200,450,2,1},
                        {7,StageScene.instance.hero.currentLevel,350,530,2,1},
                        {7,StageScene.instance.hero.currentLevel,350,530,2,1},
                };
                for(int[] n:spawnData){
                    StageScene.instance.monster.spawnMonster(n[0],n[1],n[2],n[3],n[4]);
                }
                break;
            }
            case 20:{
                int[][] spawnData={
                                {0,StageScene.instance.hero.currentLevel,130,240,2,1},
                                {0,StageScene.instance.hero.currentLevel,110,190,2,1},
                                {0,StageScene.instance.hero.currentLevel,190,240,2,1},
                                {0,StageScene.instance.hero.currentLevel,100,320,2,1},
                                {0, StageScene.instance.hero.currentLevel,70,380,2,1},
                                {0,StageScene.instance.hero.currentLevel,200,420,2,1},
                                {0,StageScene.instance.hero.currentLevel,310,310,2,1},
                                {0,StageScene.instance.hero.currentLevel,410,440,2,1},
                                {0,StageScene.instance.hero.currentLevel,540,300,2,1},
                                {0,StageScene.instance.hero.currentLevel,480,260,2,1},
                };
                for(int[] n:spawnData){
                    StageScene.instance.monster.spawnMonster(n[0],n[1],n[2],n[3],n[4]);
                }
                break;
            }
            // Keys without a table spawn nothing, and this includes 13, 14, 17, 19 and 21, which
            // spawnStageMonsters passes here.
            default:
                break;
        }
    }
}
