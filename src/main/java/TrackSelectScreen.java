/*
 * Runs a scene with a horizontal carousel of guitars that works in two modes: free play, which
 * browses the full list and picks the player's active slot, or stage mode, which browses the
 * current stage's track list and buys or sells entries with the player's funds. prepare is called
 * with steps 1 to 5 to load resources in stages, then enter resets the animation, then update and
 * paint run each frame until dispose frees everything. update drives a small state machine
 * (carousel, dialog, apply) plus a display mode and timer, and paint reads the same cursor, mode
 * and timer to position and animate entries.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Carousel for browsing, unlocking and selling tracks.
 */
public final class TrackSelectScreen implements Scene
{
    /**
     * Indexed by global track index, not by carousel position. Selling refunds cost>>1, for
     * example index 2 costs 75 and refunds 37.
     */
    private static int[] unlockCosts={0,50,75,110,135,180,220,50,100000,40000,250000,500000,50000,120000,500,15000,50000,100000,250000,1000000};

    private GameApp game;
    /**
     * Slot n holds the sprite with id 45+n, so a guitarSprites value minus 45 selects the slot.
     */
    private Sprite[]  guitarSprites=new Sprite[4];
    private Sprite[]  customSprites=new Sprite[4];
    /**
     * loaded[k] marks customSprites[k] as usable, and paint skips custom slots whose flag is
     * false.
     */
    private boolean[] loaded=new boolean[4];
    private Sprite    pendingIcon,lockedIcon;
    /**
     * In free play this indexes the full list and player.flags directly. In stage mode it indexes
     * the stage list, and flags are read at stageList[cursor].
     */
    private int       cursor=0;
    // 0=carousel, 1=confirm, 2=unlock action
    private int       state;
    // 0=idle, 1=scroll-left anim, 2=scroll-right anim, 3=cycle label, 4=unlock splash
    private int       mode,timer,tick;
    private String    label="";
    // true when browsing the full list instead of the current stage's list
    private boolean   freePlay=false;
    /**
     * True only while a yes/no dialog is open, and only then can state 1 advance to state 2.
     */
    private boolean   confirming=false;
    /**
     * Cleared when no direction key is down, so the first update of a new press resets tick to 0
     * and moves at once.
     */
    private boolean   keyHeld=false;

    public TrackSelectScreen(GameApp g){game=g;}

    public final void setFreePlay(boolean fp){freePlay=fp;}
    
    /**
     * Each step loads one group of resources, and step 1 must run before paint because paint uses
     * guitarSprites without null checks.
     */
    public final void prepare(int step)
    {
        switch(step)
        {
            case 1:
                int needRed=0,needYel=0,needBlu=0,needOrg=0;
                if(freePlay)
                {
                    // Load all four sprite variants
                    needRed=1;needYel=1;needBlu=1;needOrg=1;
                    // Starts the carousel on the player's currently selected slot.
                    cursor=game.player.cursorSlot;
                    // Indices from 20 upward are custom tracks, so their texts come from
                    // slotGuitarTexts[cursor-20].
                    if(cursor>=20) game.setText(game.session.slotGuitarTexts[cursor-20]);
                    else game.setText(GameCanvas.getText(135+cursor));
                }
                else
                {
                    // Only load sprites for the guitars on the current stage list
                    int listIndex=GameApp.nodeTable[GameApp.selectedNode][3];
                    short[] stageList=GameApp.trackLists[listIndex];
                    setLabel(stageList[0]);
                    // Scans the whole stage list so that only the colour variants it uses are
                    // loaded.
                    for(int k=stageList.length-1;k>=0;--k)
                    {
                        int spriteId;
                        // Sprite ids 45..48 map to guitar sprite slots 0..3. paint relies on the
                        // same mapping through guitarSprites[...]-45.
                        if((spriteId=GameApp.guitarSprites[stageList[k]])==45) needRed=1;
                        if(spriteId==46) needYel=1;
                        if(spriteId==47) needBlu=1;
                        if(spriteId==48) needOrg=1;
                    }
                }
                // Each needed variant is created, given a framebuffer and finalized into the slot
                // matching its id.
                if(needRed!=0){guitarSprites[0]=Sprite.createSpriteWithMode(45,48);guitarSprites[0].createFramebuffer(5);guitarSprites[0].finishFrames();}
                if(needYel!=0){guitarSprites[1]=Sprite.createSpriteWithMode(46,48);guitarSprites[1].createFramebuffer(5);guitarSprites[1].finishFrames();}
                if(needBlu!=0){guitarSprites[2]=Sprite.createSpriteWithMode(47,48);guitarSprites[2].createFramebuffer(5);guitarSprites[2].finishFrames();}
                if(needOrg!=0){guitarSprites[3]=Sprite.createSpriteWithMode(48,48);guitarSprites[3].createFramebuffer(5);guitarSprites[3].finishFrames();}
                break;

            case 2:
                // Load extra sprites for the unlocked slots
                if(GameCanvas.connected&&freePlay)
                    for(int k=0;k<4;++k)
                        if(game.session.hasGuitar[k])
                        {
                            try
                            {
                                // One stored record per custom slot k; the bytes are decoded
                                // before being turned into a sprite.
                                String record="GH3BSP-guitar-"+k;
                                byte[] data=GameApp.readRecord(record);
                                if(data!=null) data=SoundChannel.decode(data);
                                // loaded[k] is set only after the whole read/decode/create
                                // chain succeeds. Any exception leaves the slot empty.
                                if(data!=null){customSprites[k]=Sprite.createFromBytes(data,32);customSprites[k].finishFrames();customSprites[k].createFramebuffer(5);loaded[k]=true;}
                            }catch(Exception e){}
                        }
                break;

            case 3:
                pendingIcon=Sprite.createSprite(161);pendingIcon.finishFrames();
                lockedIcon=Sprite.createSprite(160);lockedIcon.finishFrames();
                break;

            case 4:
                game.loadAsset(0x7e);
                if(freePlay)
                {
                    game.loadAsset(0x83);
                    // Number of 9-pixel message lines that fit below y 95, for example a height of
                    // 176 gives 81/9 = 9 lines.
                    game.visibleCount=(GameCanvas.screenHeight-95)/9;
                }
                else game.loadAsset(0x84);
                break;

            case 5:
                game.loadAsset(0x88);game.loadAsset(0x8e);
                break;
        }
    }

    public final void enter()
    {
        state=0;timer=0;
        // Stage mode opens with the label reveal animation (mode 3).
        if(freePlay)mode=0;else mode=3;
        game.setLabelIndexes(1,3);
    }

    public final void dispose()
    {
        game.unloadAll();
        // The pixels for ids 45..48 are released whether or not step 1 loaded that variant.
        Sprite.releasePixels(45);guitarSprites[0]=null;
        Sprite.releasePixels(46);guitarSprites[1]=null;
        Sprite.releasePixels(47);guitarSprites[2]=null;
        Sprite.releasePixels(48);guitarSprites[3]=null;
        pendingIcon=null;lockedIcon=null;
        for(int k=0;k<4;++k){if(customSprites[k]!=null){customSprites[k].releaseFrame();customSprites[k]=null;}}
        // game is cleared here, so update and paint must not run after dispose.
        System.gc();cursor=0;game=null;
    }

    public final void update(int dt)
    {
        // tick wraps at 15, which is a multiple of 3, so the tick%3 repeat spacing stays even
        // across the wrap.
        ++tick;if(tick>=15)tick=0;
        if(state==0)
        {
            if(mode!=0)
            {
                ++timer;
                // A scroll offset lasts a single update, then free play goes idle and stage mode
                // replays the label reveal for the new entry.
                if(mode==1||mode==2)
                {
                    if(freePlay)mode=0;else mode=3;
                    timer=0;
                }
                else if(mode==3)
                {
                    // Shift binds looser than multiply, so the limit is len*6. For "---" the
                    // reveal ends once timer passes 18: paint reveals a character every 3 ticks,
                    // and the full label then holds for as long again.
                    if(timer>(label.length()*3<<1)){mode=0;timer=0;}
                }
                else if(mode==4){if(timer>3){mode=0;timer=0;}}
            }
            short[] stageList=null;
            // The stage list is looked up again on every update from the selected node rather than
            // cached.
            if(!freePlay){int listIndex=GameApp.nodeTable[GameApp.selectedNode][3];stageList=GameApp.trackLists[listIndex];}

            if((game.pressedKeys&0x140000)!=0)
            {
                // Back key: free play pauses and switches to another state, while stage mode
                // records event 15 and saves before leaving.
                if(freePlay){game.paused=true;game.changeState(527);return;}
                else{game.player.setLastEvent(15);game.saveAndReturn();return;}
            }
            if((game.pressedKeys&0x21020)!=0)
            {
                // Track-action: confirm dialog
                if(freePlay)
                {
                    // In free play the action key only selects an unlocked track and never opens
                    // a dialog.
                    if(game.player.flags[cursor]==1)game.player.setCursorSlot(cursor);
                    return;
                }
                // Outside free play the cursor indexes the stage list, and stageList[cursor] is
                // the global track index.
                int idx=stageList[cursor];
                int cost=unlockCosts[idx];
                // Four outcomes, by flag and funds: owned (1) offers a sale at half cost,
                // unavailable (-1) shows a notice, affordable offers a purchase, and otherwise a
                // notice shows the full price. Only the yes/no dialogs set confirming.
                if(game.player.flags[idx]==1)
                {
                    game.open(null,1,3,0,0x404);
                    game.showText(GameCanvas.getText(0x127)+game.formatAmount(cost>>1,0)+GameCanvas.getText(0x128),0);
                    // The two dialog items carry values 0x406 and 0x404, and state 1 treats a
                    // selected 0x404 as cancel.
                    game.addItemByKey(512,0x12,0x406);game.addItemByKey(512,0x13,0x404);
                    game.onTick();confirming=true;
                }
                else if(game.player.flags[idx]==-1)
                {
                    game.open(null,0,3,0,0x404);
                    game.startText(GameCanvas.getText(0x129),0);
                }
                else if(game.player.funds>=cost)
                {
                    game.open(null,1,3,0,0x404);
                    game.showText(GameCanvas.getText(0x12a)+game.formatAmount(cost,0)+GameCanvas.getText(0x12b),0);
                    game.addItemByKey(512,0x12,0x406);game.addItemByKey(512,0x13,0x404);
                    game.onTick();confirming=true;
                }
                else
                {
                    game.open(null,0,3,0,0x404);
                    game.startText(GameCanvas.getText(0x12c)+game.formatAmount(cost,0)+GameCanvas.getText(0x12d),0);
                }
                // Every outcome enters state 1, so the carousel stops taking input until the
                // dialog is dismissed.
                state=1;return;
            }
            if((game.keyState&0x10010)!=0)
            {
                if(!keyHeld){tick=0;keyHeld=true;}
                // Moves at most once every 3 updates while held and stops at index 0.
                if(tick%3==0&&cursor>0)
                {
                    --cursor;mode=1;timer=0;
                    if(freePlay)
                    {
                        // Entries not owned in free play show "???" rather than their text.
                        if(game.player.flags[cursor]!=1)game.setText("???");
                        else if(cursor>=20)game.setText(game.session.slotGuitarTexts[cursor-20]);
                        else game.setText(GameCanvas.getText(135+cursor));
                    }
                    else setLabel(stageList[cursor]);
                }
            }
            else if((game.keyState&0x4040)!=0)
            {
                int limit;
                // When connected, four extra entries past the guitar list are the custom-sprite slots.
                if(freePlay){limit=GameApp.guitarSprites.length-1;if(GameCanvas.connected)limit+=4;}
                else limit=stageList.length-1;
                if(!keyHeld){tick=0;keyHeld=true;}
                if(tick%3==0&&cursor<limit)
                {
                    ++cursor;mode=2;timer=0;
                    if(freePlay)
                    {
                        if(game.player.flags[cursor]!=1)game.setText("???");
                        else if(cursor>=20)game.setText(game.session.slotGuitarTexts[cursor-20]);
                        else game.setText(GameCanvas.getText(135+cursor));
                    }
                    else setLabel(stageList[cursor]);
                }
            }
            else keyHeld=false;
            if(freePlay)
            {
                // These scroll the message list. scrollOffset stays between 0 and
                // size-visibleCount, so the last page stays full.
                if((game.keyState&0x2004)!=0)
                {
                    if(game.scrollOffset>0)--game.scrollOffset;
                    return;
                }
                if((game.keyState&0x8100)!=0)
                {
                    if(game.scrollOffset+game.visibleCount<game.messages.size())++game.scrollOffset;
                    return;
                }
            }
        }
        else if(state==1)
        {
            // With changed set, only the soft keys confirm and cancel.
            int keyUp=game.changed?0x20000:0x21020;
            int keyDn=game.changed?0x40000:0x140000;
            if((game.pressedKeys&keyDn)!=0){confirming=false;state=0;return;}
            // With no confirm key pressed, key state is reset and the dialog stays open.
            if((game.pressedKeys&keyUp)==0){game.resetKeyState();return;}
            if(game.entryCount==0)return;
            if(confirming)
            {
                if(game.itemValues[game.selectedIndex]==0x404){confirming=false;state=0;return;}
                state=2;return;
            }
        }
        else if(state==2)
        {
            // Reached only from stage mode, so cursor indexes the stage list. The flag and funds
            // are checked again before anything changes.
            int listIndex=GameApp.nodeTable[GameApp.selectedNode][3];
            int idx=GameApp.trackLists[listIndex][cursor];
            int cost=unlockCosts[idx];
            if(game.player.flags[idx]==1)
            {
                // Selling clears ownership and refunds half the cost.
                game.player.flags[idx]=0;
                game.player.addFunds(cost>>1);
            }
            else if(game.player.flags[idx]==0&&game.player.funds>=cost)
            {
                game.player.flags[idx]=1;
                game.player.addFunds(-cost);
                timer=0;mode=4;
            }
            setLabel(idx);
            game.player.setLastEvent(15);
            state=0;
        }
    }

    public final void paint(Graphics g)
    {
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
        game.drawFrame(g,0,0);
        short[] stageList=null;
        if(!freePlay){int listIndex=GameApp.nodeTable[GameApp.selectedNode][3];stageList=GameApp.trackLists[listIndex];}
        // Addition binds before the shift, so this is (width+5)>>1, for example 90 for a width of
        // 176. An offset of ±7 during a scroll is about half the 15-pixel spacing.
        int centerX=GameCanvas.screenWidth+20-15>>1;
        if(mode==1)centerX-=7;else if(mode==2)centerX+=7;
        int endIdx;
        if(freePlay){endIdx=GameApp.guitarSprites.length-1;if(GameCanvas.connected)endIdx+=4;}
        else endIdx=stageList.length-1;
        // Limits drawing to at most 4 entries on each side of the cursor.
        if(endIdx>cursor+4)endIdx=cursor+4;
        int startIdx=0;
        if(0<cursor-4)startIdx=cursor-4;
        // Drawn from right to left, so entries further left are painted over those to their right.
        for(int k=endIdx;k>=startIdx;--k)
        {
            int col;
            // Entries past the guitar list use col as a custom-slot number 0..3, not a colour.
            if(freePlay){if(k>=GameApp.guitarSprites.length)col=k-GameApp.guitarSprites.length;else col=GameApp.guitarSprites[k]-45;}
            else col=GameApp.guitarSprites[stageList[k]]-45;
            int frame;
            // For example, with cursor 5, entry 3 uses frame 17 and entry 7 uses frame 2.
            if(k<cursor)frame=(19-cursor)+k;else frame=k-cursor;
            // Offset from the cursor; entries drop along a parabola, averaged with the neighbour while scrolling
            int off=k-cursor;
            int xp,yp;
            xp=centerX+off*15;
            // Shift binds looser than multiply, giving 2*off*off pixels of drop. While scrolling,
            // the drop is averaged with the neighbour's, for example off 1 in mode 1 gives
            // (2+0)>>1 = 1.
            yp=off*off<<1;
            if(mode==1)yp=yp+((off-1)*(off-1)<<1)>>1;
            else if(mode==2)yp=yp+((off+1)*(off+1)<<1)>>1;
            yp+=52;

            if(freePlay)
            {
                // In free play the flag is read at the carousel index k itself.
                if(game.player.flags[k]==-1)
                    lockedIcon.paint(g,xp,yp,512);
                else
                {
                    if(k>=GameApp.guitarSprites.length)
                        {if(loaded[col])customSprites[col].paintFlags(g,xp+7,yp,frame,0);}
                    else
                    {
                        // Each entry tints the shared variant with its own RGB triple from
                        // guitarColors, three values per index.
                        guitarSprites[col].applyColorAdjust(GameApp.guitarColors[k*3],GameApp.guitarColors[k*3+1],GameApp.guitarColors[k*3+2],0xff);
                        guitarSprites[col].paintFlags(g,xp+7,yp,frame,0);
                    }
                    if(game.player.flags[k]==0)pendingIcon.paint(g,xp+5,yp,512);
                    // Marks the player's active slot with an animated selector using frames 0..4.
                    if(game.player.cursorSlot==k)game.sprites[10].paintFlags(g,xp+7,yp,tick/3,0x600);
                }
            }
            else
            {
                int idx=stageList[k];
                guitarSprites[col].applyColorAdjust(GameApp.guitarColors[idx*3],GameApp.guitarColors[idx*3+1],GameApp.guitarColors[idx*3+2],0xff);
                guitarSprites[col].paintFlags(g,xp+7,yp,frame,0);
                if(game.player.flags[idx]==-1)game.sprites[5].paintFlags(g,xp+5,yp,13,512);
                if(game.player.flags[idx]==1)
                {
                    int ih=game.sprites[5].getFrameHeight(14);
                    // During the splash the owned icon starts (3-timer)*ih/4-2 pixels lower and
                    // rises as timer grows. The clip hides whatever lies below 52+ih/2.
                    if(mode==4&&k==cursor){g.setClip(0,0,GameCanvas.screenWidth,52+(ih>>1));yp+=((3-timer)*(ih>>2))-2;}
                    game.sprites[5].paintFlags(g,xp,yp,14,512);
                    g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
                }
            }
        }
        game.sprites[15].paintFlags(g,(GameCanvas.screenWidth+20-15>>1)-2,25,0,0);
        game.sprites[15].paintFlags(g,(GameCanvas.screenWidth+20+15>>1)+4,70,1,0);
        GameApp.selectFont(1);game.applyFontStyle(2);
        int entry=cursor;if(!freePlay)entry=stageList[cursor];
        String title;
        // Custom slots (20 and up) show their stored name once owned, otherwise a numbered label
        // starting at 1. Entries below 7 and from 7 up use two different prefixes, for example
        // entry 9 shows the second prefix plus 3.
        if(entry>=20)
        {
            if(game.player.flags[entry]==1)title=game.session.slotGuitarNames[entry-20];
            else title=GameCanvas.getText(815)+(entry-20+1);
        }
        else if(entry<7)title=GameCanvas.getText(0x12e)+(entry+1);
        else title=GameCanvas.getText(0x12f)+(entry-7+1);
        game.drawText(g,title,GameCanvas.screenWidth+20>>1,5,Graphics.TOP|Graphics.HCENTER);

        if(freePlay)
        {
            int end;
            if((end=game.messages.size())>0)
            {
                int yp=79;
                if(game.scrollOffset>0)game.sprites[5].paintFlags(g,GameCanvas.screenWidth+20>>1,82,11,0x1400);
                // Up and down arrows appear only when lines are hidden above or below the visible
                // slice.
                if(end>game.scrollOffset+game.visibleCount)
                {
                    end=game.scrollOffset+game.visibleCount;
                    game.sprites[5].paintFlags(g,GameCanvas.screenWidth+20>>1,84+game.visibleCount*9,10,1024);
                }
                for(int k=game.scrollOffset;k<end;++k){game.drawText(g,(String)game.messages.elementAt(k),GameCanvas.screenWidth+20>>1,yp,Graphics.TOP|Graphics.HCENTER);yp+=9;}
            }
        }
        else
        {
            GameApp.selectFont(2);game.applyFontStyle(0);
            int length=label.length(),cellWidth=game.sprites[5].getFrameWidth(16);
            // Cells are centred across the screen. The clip at y 91 cuts off characters lowered to
            // 89.
            int xp=GameCanvas.screenWidth-cellWidth*length>>1,top=91,charY=77;
            g.setClip(0,0,GameCanvas.screenWidth,top);
            int revealed=timer/3;
            for(int k=0;k<length;++k)
            {
                boolean show=true;
                // In the reveal, earlier characters sit at 77, the newest is raised to 75 and
                // later ones are hidden at 89. For example, timer 7 gives revealed 2: character 1
                // is raised and characters 2 onward are hidden.
                if(mode==3){if(revealed==k+1)charY=75;else if(revealed<k+1){show=false;charY=89;}}
                else if(mode==1||mode==2){show=false;charY=89;}
                game.sprites[5].paintFlags(g,xp,charY,16,0);
                if(show)game.drawText(g,String.valueOf(label.charAt(k)),xp+(cellWidth>>1),charY-5+3,Graphics.TOP|Graphics.HCENTER);
                xp+=cellWidth;
            }
            g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
            game.drawText(g,GameCanvas.getText(0x130)+game.formatAmount(game.player.funds,0),GameCanvas.screenWidth>>1,96,Graphics.TOP|Graphics.HCENTER);
        }
        // The dialog panel is drawn last so it overlays the carousel while in state 1.
        if(state==1)game.drawPanel(g,23+15);
    }

    private void setLabel(int idx)
    {
        // Owned entries show a fixed text, unavailable ones "---", and all others their unlock
        // price.
        if(game.player.flags[idx]==1)label=GameCanvas.getText(0x131);
        else if(game.player.flags[idx]==-1)label="---";
        else{int cost=unlockCosts[idx];label=game.formatAmount(cost,1);}
    }
}
