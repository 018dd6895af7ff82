import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

// Per-frame update of the active sprite list: timers, enemy movement and attack state machines,
// and spawning.
public class GameCanvas extends Canvas implements GameHandler, PlayerListener {
    private final byte stage;
    private int phase;
    int[] bounds;
    byte[] flags2;
    boolean running;
    public SpriteState actorRoot;
    public SpriteState activeNode;
    public SpriteState actorHead;
    int actorCount2;
    PlayerController hero;
    byte[][] doorGrid;
    int counter;

    /**
     * Walks the singly linked actor list once per frame. actorRoot is a fixed head that is never
     * updated itself. actorHead always trails activeNode as its predecessor, so a finished node
     * can be unlinked in place. A node set to state 0 during this pass keeps its place until the
     * next call removes it.
     */
    void updateActors() {
        actorHead = actorRoot;
        activeNode = actorHead.linked;
        while (activeNode != null) {
            // State 0 marks a finished node. It is dropped before any timer or behaviour runs.
            // actorHead stays where it is because the predecessor of the next node has not
            // changed.
            if (activeNode.state == 0) {
                // unlink the finished node and continue with its successor
                actorHead.linked = activeNode.linked;
                activeNode = null;
                activeNode = actorHead.linked;
                // The clamp keeps the count from going below zero, even if it was already out of
                // step with the list.
                actorCount2 = Math.max(0, actorCount2 - 1);
            } else {
                // unitLayer counts down by one per frame. hidden is cleared on every frame where
                // the count is 0, so hidden can only stay set while the count is running.
                if (activeNode.unitLayer > 0) {
                    activeNode.unitLayer = (byte) Math.max(0, activeNode.unitLayer - 1);
                }
                if (activeNode.unitLayer == 0) {
                    activeNode.hidden = false;
                }
                // damage also acts as a firing cooldown here. visible is forced false once damage
                // reaches 0, and that is what lets the "if (!visible)" spawn checks below fire
                // again. Example: damage set to 20 on one frame reaches 0 twenty frames later, and
                // the next shot can go on that same frame.
                if (activeNode.damage > 0) {
                    activeNode.damage = Math.max(0, activeNode.damage - 1);
                }
                if (activeNode.damage == 0) {
                    activeNode.visible = false;
                }
                // posX is compared with constants here and picks the behaviour block. Within the
                // blocks, radius and pivotX are the node's position on the axes of hero.posX and
                // hero.posY. The moves give the direction codes: 0 lowers pivotX, 2 raises it, 3
                // lowers radius and 1 raises it.
                switch (activeNode.posX) {
                    case 2:
                        switch (activeNode.state) {
                            case 1:
                                if (!activeNode.visible) {
                                    activeNode.visible = spawnSprite(activeNode, 4, activeNode.cooldown);
                                    if (activeNode.visible) {
                                        // The refire delay is 15 or 20 frames, provided
                                        // randomBelow(2) yields 0 or 1.
                                        activeNode.damage = activeNode.damage = randomBelow(2) * 5 + 15;
                                    }
                                }
                                int dx = activeNode.radius - hero.posX;
                                int dy = activeNode.pivotX - hero.posY;
                                // Squared distances avoid a square root. Over 2000 (about 44.7
                                // units) the node approaches, and under 1000 (about 31.6) it backs
                                // off. In between it slides sideways, so it hovers roughly 32 to
                                // 45 units from the hero.
                                if (dx * dx + dy * dy > 1600 + 400) {
                                    // delay 0 picks a leg along the dominant axis and a target
                                    // coordinate. delay 1 keeps moving until within 8 units of
                                    // that target, and the next frame picks again. cooldown holds
                                    // the facing and flag the move; they are equal here because
                                    // the node walks toward the hero.
                                    switch (activeNode.delay) {
                                        case 0:
                                            int ddx = activeNode.radius - hero.posX;
                                            int ddy = activeNode.pivotX - hero.posY;
                                            // The comparison is strict, so when both offsets are
                                            // equal the vertical axis is chosen.
                                            if (Math.abs(ddx) > Math.abs(ddy)) {
                                                activeNode.cooldown = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.flag = activeNode.cooldown;
                                                activeNode.limit = hero.posX;
                                                activeNode.index = activeNode.pivotX;
                                            } else {
                                                activeNode.cooldown = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.flag = activeNode.cooldown;
                                                activeNode.index = hero.posY;
                                                activeNode.limit = activeNode.radius;
                                            }
                                            activeNode.delay++;
                                            break;
                                        case 1:
                                            if ((activeNode.flag == 1 || activeNode.flag == 3) && Math.abs(activeNode.radius - activeNode.limit) < 8) {
                                                activeNode.delay = 0;
                                            } else if ((activeNode.flag == 2 || activeNode.flag == 0) && Math.abs(activeNode.pivotX - activeNode.index) < 8) {
                                                activeNode.delay = 0;
                                            }
                                            break;
                                    }
                                    moveUnit(activeNode, activeNode.flag);
                                } else if (dx * dx + dy * dy < 1600 - 600) {
                                    // Here flag points away from the hero while cooldown still
                                    // faces it. delay 1 drops back to 0 at once, so the retreat
                                    // direction is recomputed every other frame.
                                    switch (activeNode.delay) {
                                        case 0:
                                            int ddx = activeNode.radius - hero.posX;
                                            int ddy = activeNode.pivotX - hero.posY;
                                            if (Math.abs(ddx) > Math.abs(ddy)) {
                                                activeNode.flag = (byte) (ddx > 0 ? 1 : 3);
                                                activeNode.cooldown = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.limit = activeNode.radius;
                                                activeNode.index = activeNode.pivotX;
                                            } else {
                                                activeNode.flag = (byte) (ddy > 0 ? 2 : 0);
                                                activeNode.cooldown = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.index = activeNode.pivotX;
                                                activeNode.limit = activeNode.radius;
                                            }
                                            activeNode.delay++;
                                            break;
                                        case 1:
                                            activeNode.delay = 0;
                                            break;
                                    }
                                    moveUnit(activeNode, activeNode.flag);
                                } else {
                                    // Between the two rings the node moves along the minor axis
                                    // toward the hero's posY or posX. Meanwhile it faces the hero
                                    // along the major axis.
                                    switch (activeNode.delay) {
                                        case 0:
                                            int ddx = activeNode.radius - hero.posX;
                                            int ddy = activeNode.pivotX - hero.posY;
                                            if (Math.abs(ddx) > Math.abs(ddy)) {
                                                activeNode.flag = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.cooldown = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.index = hero.posY;
                                                activeNode.limit = activeNode.radius;
                                            } else {
                                                activeNode.flag = (byte) (ddx > 0 ? 3 : 1);
                                                activeNode.cooldown = (byte) (ddy > 0 ? 0 : 2);
                                                activeNode.limit = hero.posX;
                                                activeNode.index = activeNode.pivotX;
                                            }
                                            activeNode.delay++;
                                            break;
                                        case 1:
                                            if ((activeNode.flag == 1 || activeNode.flag == 3) && Math.abs(activeNode.radius - activeNode.limit) < 8) {
                                                activeNode.delay = 0;
                                            } else if ((activeNode.flag == 2 || activeNode.flag == 0) && Math.abs(activeNode.pivotX - activeNode.index) < 8) {
                                                activeNode.delay = 0;
                                            }
                                            break;
                                    }
                                    moveUnit(activeNode, activeNode.flag);
                                }
                                break;
                            case 5:
                                // In state 5 the node ends once alive exceeds 2. The chance of
                                // sprite 37 depends on hero.resetDelay. Below 30 the roll is
                                // scaled by flags2[8]. From 30 to 49 the roll is fixed. At 50 and
                                // over, 37 is never spawned. Shot 30 is spawned on every such
                                // removal.
                                if (activeNode.alive > 2) {
                                    activeNode.state = 0;
                                    if (hero.resetDelay < 30) {
                                        if (randomBelow(3 + flags2[8]) == 3) {
                                            spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                        }
                                    } else if (hero.resetDelay < 50 && randomBelow(20) == 3) {
                                        spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                    }
                                    spawnShot(30, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (activeNode.state) {
                            case 1:
                                // hero.reloading is tested first, so a hero who was just hit takes
                                // no further contact damage here until it is cleared; this method
                                // never clears it. Each hit costs 3 from resetDelay, clamped at 0.
                                // Reaching 0 switches the hero to state 5 with phase reset.
                                if (!hero.reloading && isOverlapping(activeNode.radius, activeNode.pivotX, activeNode.anchor, activeNode.owner, hero.posX, hero.posY, hero.bodyWidth, hero.bodyHeight)) {
                                    hero.reloading = true;
                                    hero.reloadTimer = 4;
                                    hero.resetDelay = Math.max(0, hero.resetDelay - 3);
                                    if (hero.resetDelay == 0) {
                                        hero.state = 5;
                                        hero.phase = 0;
                                    }
                                }
                                // This block always chases. Unlike type 2 it has no distance
                                // rings, and cooldown is used directly as the move direction.
                                switch (activeNode.delay) {
                                    case 0:
                                        int dx = activeNode.radius - hero.posX;
                                        int dy = activeNode.pivotX - hero.posY;
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            activeNode.cooldown = (byte) (dx > 0 ? 3 : 1);
                                            activeNode.limit = hero.posX;
                                            activeNode.index = activeNode.pivotX;
                                        } else {
                                            activeNode.index = hero.posY;
                                            activeNode.limit = activeNode.radius;
                                            activeNode.cooldown = (byte) (dy > 0 ? 0 : 2);
                                        }
                                        activeNode.delay++;
                                        break;
                                    case 1:
                                        if ((activeNode.cooldown == 1 || activeNode.cooldown == 3) && Math.abs(activeNode.radius - activeNode.limit) < 8) {
                                            activeNode.delay = 0;
                                        } else if ((activeNode.cooldown == 2 || activeNode.cooldown == 0) && Math.abs(activeNode.pivotX - activeNode.index) < 8) {
                                            activeNode.delay = 0;
                                        }
                                        break;
                                }
                                moveUnit(activeNode, activeNode.cooldown);
                                break;
                            case 5:
                                if (activeNode.alive > 2) {
                                    activeNode.state = 0;
                                    if (hero.resetDelay < 30) {
                                        if (randomBelow(3 + flags2[8]) == 3) {
                                            spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                        }
                                    } else if (hero.resetDelay < 50 && randomBelow(15) == 3) {
                                        spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                    }
                                    spawnShot(30, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                }
                                break;
                        }
                        break;
                    case 4:
                        switch (activeNode.state) {
                            case 1:
                                int dx = activeNode.radius - hero.posX;
                                int dy = activeNode.pivotX - hero.posY;
                                // Inside 40 units the node steps off the hero's line along the
                                // minor axis, moving away from the hero while still facing it.
                                if (dx * dx + dy * dy < 1600) {
                                    if (!activeNode.visible) {
                                        activeNode.visible = spawnSprite(activeNode, 5, activeNode.cooldown);
                                        if (activeNode.visible) {
                                            // The refire delay is 20, 25 or 30 frames, provided
                                            // randomBelow(3) yields 0 to 2.
                                            activeNode.damage = randomBelow(3) * 5 + 20;
                                        }
                                    }
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.flag = (byte) (dy > 0 ? 2 : 0);
                                        activeNode.cooldown = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.flag = (byte) (dx > 0 ? 1 : 3);
                                        activeNode.cooldown = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.flag);
                                } else if (dx * dx + dy * dy > 1600 + 1200) {
                                    if (!activeNode.visible) {
                                        activeNode.visible = spawnSprite(activeNode, 6, activeNode.cooldown);
                                        if (activeNode.visible) {
                                            activeNode.damage = randomBelow(3) * 5 + 20;
                                        }
                                    }
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.flag = (byte) (dx > 0 ? 3 : 1);
                                        activeNode.cooldown = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.flag = (byte) (dy > 0 ? 0 : 2);
                                        activeNode.cooldown = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.flag);
                                } else {
                                    if (!activeNode.visible) {
                                        activeNode.visible = spawnSprite(activeNode, randomBelow(2) + 5, activeNode.cooldown);
                                        if (activeNode.visible) {
                                            activeNode.damage = randomBelow(3) * 5 + 20;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (activeNode.alive > 2) {
                                    activeNode.state = 0;
                                    if (hero.resetDelay < 30) {
                                        if (randomBelow(3 + flags2[8]) == 0) {
                                            spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                        }
                                    } else if (hero.resetDelay < 50 && randomBelow(10) == 0) {
                                        spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                    }
                                    spawnShot(30, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (activeNode.state) {
                            case 1:
                                int dx = activeNode.radius - hero.posX;
                                int dy = activeNode.pivotX - hero.posY;
                                if (!activeNode.visible) {
                                    activeNode.visible = spawnSprite(activeNode, 5, activeNode.cooldown);
                                    if (activeNode.visible) {
                                        activeNode.damage = 20;
                                    }
                                }
                                // These are the same movement rings as type 4. The difference is
                                // that sprite 5 fires whenever the cooldown allows, at any
                                // distance, with a fixed 20-frame refire delay.
                                if (dx * dx + dy * dy < 1600) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.flag = (byte) (dy > 0 ? 2 : 0);
                                        activeNode.cooldown = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.flag = (byte) (dx > 0 ? 1 : 3);
                                        activeNode.cooldown = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.flag);
                                } else if (dx * dx + dy * dy > 1600 + 1200) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        activeNode.flag = (byte) (dx > 0 ? 3 : 1);
                                        activeNode.cooldown = (byte) (dx > 0 ? 3 : 1);
                                    } else {
                                        activeNode.flag = (byte) (dy > 0 ? 0 : 2);
                                        activeNode.cooldown = (byte) (dy > 0 ? 0 : 2);
                                    }
                                    moveUnit(activeNode, activeNode.flag);
                                }
                                break;
                            case 5:
                                // Unlike the other removals in this method, type 5 never spawns
                                // shot 30.
                                if (activeNode.alive > 2) {
                                    activeNode.state = 0;
                                    if (hero.resetDelay < 30) {
                                        if (randomBelow(3 + flags2[8]) == 0) {
                                            spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                        }
                                    } else if (hero.resetDelay < 50 && randomBelow(10) == 0) {
                                        spawnShot(37, activeNode.radius, activeNode.pivotX, -1, -1, -1, -1);
                                    }
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch (activeNode.state) {
                            case 1:
                                // This is a scripted pass. delay 0 moves pivotX by variant each
                                // frame until it is clamped at bounds[12]. The node then waits 5
                                // frames before the first sprite 7. Cases 2 and 3 each last a
                                // single frame.
                                switch (activeNode.delay) {
                                    case 0:
                                        // The clamp makes the equality test below end the approach
                                        // exactly at bounds[12], even when variant would step past
                                        // it.
                                        activeNode.pivotX = Math.min(bounds[12], activeNode.pivotX + activeNode.variant);
                                        if (activeNode.pivotX == bounds[12]) {
                                            activeNode.height = 5;
                                            activeNode.delay = 1;
                                        }
                                        break;
                                    case 1:
                                        activeNode.height = (byte) Math.max(0, activeNode.height - 1);
                                        if (activeNode.height == 0) {
                                            spawnSprite(activeNode, 7, activeNode.cooldown);
                                            activeNode.delay = 2;
                                        }
                                        break;
                                    case 2:
                                        spawnSprite(activeNode, 7, activeNode.cooldown);
                                        activeNode.delay = 3;
                                        break;
                                    case 3:
                                        if (randomBelow(2) == 0) {
                                            spawnSprite(activeNode, 7, activeNode.cooldown);
                                        }
                                        activeNode.delay = 4;
                                        break;
                                    case 4:
                                        // height is already 0 from case 1 and is not reset, so
                                        // this step fires on the first frame it runs. The three
                                        // independent rolls give zero to three sprite 5s.
                                        activeNode.height = (byte) Math.max(0, activeNode.height - 1);
                                        if (activeNode.height == 0) {
                                            if (randomBelow(2) == 0) {
                                                spawnSprite(activeNode, 5, activeNode.cooldown);
                                            }
                                            if (randomBelow(3) == 0) {
                                                spawnSprite(activeNode, 5, activeNode.cooldown);
                                            }
                                            if (randomBelow(5) == 0) {
                                                spawnSprite(activeNode, 5, activeNode.cooldown);
                                            }
                                            activeNode.delay = 5;
                                        }
                                        break;
                                    case 5:
                                        // The exit move is not clamped. The node is finished once
                                        // pivotX passes bounds[5] + 30.
                                        activeNode.pivotX = activeNode.pivotX + activeNode.variant;
                                        if (activeNode.pivotX > bounds[5] + 30) {
                                            activeNode.state = 0;
                                        }
                                        break;
                                }
                                break;
                            case 5:
                                if (activeNode.alive > 2) {
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                    case 7:
                        switch (activeNode.state) {
                            case 1:
                                // The arrival matches type 6. Case 2 resets the wait to 5 frames,
                                // and case 3 then goes straight to the exit step at delay 5.
                                switch (activeNode.delay) {
                                    case 0:
                                        activeNode.pivotX = Math.min(bounds[12], activeNode.pivotX + activeNode.variant);
                                        if (activeNode.pivotX == bounds[12]) {
                                            activeNode.height = 5;
                                            activeNode.timeLeft = (byte) randomBelow(10);
                                            spawnSprite(activeNode, 5, activeNode.cooldown);
                                            spawnSprite(activeNode, 9, 2);
                                            activeNode.delay = 1;
                                        }
                                        break;
                                    case 1:
                                        activeNode.height = (byte) Math.max(0, activeNode.height - 1);
                                        if (activeNode.height == 0) {
                                            if (randomBelow(2) == 0) {
                                                // The three sprite 8s, with directions 4, 5 and 6,
                                                // are spawned together or not at all.
                                                spawnSprite(activeNode, 8, 4);
                                                spawnSprite(activeNode, 8, 5);
                                                spawnSprite(activeNode, 8, 6);
                                            }
                                            activeNode.delay = 2;
                                        }
                                        break;
                                    case 2:
                                        if (randomBelow(3) == 0) {
                                            spawnSprite(activeNode, 7, activeNode.cooldown);
                                        }
                                        if (randomBelow(2) == 0) {
                                            spawnSprite(activeNode, 5, activeNode.cooldown);
                                        }
                                        activeNode.height = 5;
                                        activeNode.delay = 3;
                                        break;
                                    case 3:
                                        activeNode.height = (byte) Math.max(0, activeNode.height - 1);
                                        if (activeNode.height == 0) {
                                            if (randomBelow(2) == 0) {
                                                spawnSprite(activeNode, 5, activeNode.cooldown);
                                            }
                                            activeNode.delay = 5;
                                        }
                                        break;
                                    case 5:
                                        activeNode.pivotX = activeNode.pivotX + activeNode.variant;
                                        if (activeNode.pivotX > bounds[5] + 30) {
                                            activeNode.state = 0;
                                        }
                                        break;
                                }
                                break;
                            case 5:
                                if (activeNode.alive > 2) {
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                    case 8:
                        switch (activeNode.state) {
                            case 1:
                                // Type 8 enters by raising pivotX until it reaches xOffset / 2,
                                // where it is held; tryMove gates each step. height and damage are
                                // two separate countdowns below. height paces the attack choice,
                                // and damage paces the aimed shot.
                                if (activeNode.pivotX < activeNode.xOffset / 2) {
                                    if (tryMove(activeNode, 2)) {
                                        moveUnit(activeNode, 2);
                                    }
                                } else {
                                    activeNode.pivotX = activeNode.xOffset / 2;
                                }
                                activeNode.height = (byte) Math.max(activeNode.height - 1, 0);
                                activeNode.damage = (byte) Math.max(activeNode.damage - 1, 0);
                                switch (activeNode.delay) {
                                    case 0:
                                        // When radius equals hero.posX, flag keeps its previous
                                        // value, so the node keeps its last sideways direction.
                                        if (activeNode.radius > hero.posX) {
                                            activeNode.flag = 3;
                                        } else if (activeNode.radius < hero.posX) {
                                            activeNode.flag = 1;
                                        }
                                        if (tryMove(activeNode, activeNode.flag)) {
                                            moveUnit(activeNode, activeNode.flag);
                                        }
                                        // A new attack is chosen only once the node is in position
                                        // and height has run out. Until then, including during
                                        // entry, it fires sprite 5 in direction 2 when within 6
                                        // units of hero.posX. This happens at most once per 25
                                        // frames.
                                        if (activeNode.pivotX == activeNode.xOffset / 2) {
                                            if (activeNode.height == 0) {
                                                activeNode.height = 20;
                                                activeNode.delay = 1;
                                            } else if (Math.abs(activeNode.radius - hero.posX) < 6 && activeNode.damage == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.damage = 25;
                                            }
                                        } else {
                                            if (Math.abs(activeNode.radius - hero.posX) < 6 && activeNode.damage == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.damage = 25;
                                            }
                                        }
                                        break;
                                    case 1:
                                        // This is a weighted pick, provided randomBelow(10) yields
                                        // 0 to 9. The odds are 2 in 10 for the triple spread, 2 in
                                        // 10 for sprite 6, 3 in 10 for the twin beam and 1 in 10
                                        // for a single shot. Results 4 and 9 leave delay at 1, so
                                        // the pick is retried next frame.
                                        switch (randomBelow(10)) {
                                            case 0:
                                            case 1:
                                                spawnSprite(activeNode, 8, 4);
                                                spawnSprite(activeNode, 8, 5);
                                                spawnSprite(activeNode, 8, 6);
                                                activeNode.height = 20;
                                                activeNode.damage = 25;
                                                activeNode.delay = 0;
                                                break;
                                            case 2:
                                            case 3:
                                                spawnSprite(activeNode, 6, 2);
                                                activeNode.height = 20;
                                                activeNode.damage = 25;
                                                activeNode.delay = 0;
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                            case 6:
                                            case 7:
                                                // The two beams sit at radius - (score + 2) and
                                                // radius + (score + 2). With score 11 that is 13
                                                // units either side.
                                                activeNode.kind = activeNode.radius - 8 - activeNode.score + 6;
                                                activeNode.energyLevel = activeNode.radius + 8 + activeNode.score - 6;
                                                activeNode.frames = activeNode.pivotX + activeNode.beamOffset;
                                                activeNode.score = 11;
                                                activeNode.scoreBonus = 1;
                                                activeNode.delay = 2;
                                                break;
                                            case 8:
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.height = 20;
                                                activeNode.damage = 25;
                                                activeNode.delay = 0;
                                                break;
                                            case 9:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        // score rises from 11 to 19 and falls back in steps of 1,
                                        // widening and then narrowing the gap between the beams.
                                        // Example: 12..19 takes 8 frames and 18..11 another 8. At
                                        // 11 the beam ends through delay 3 after 16 frames, with
                                        // the widest gap at 21 units either side.
                                        if (activeNode.scoreBonus > 0) {
                                            activeNode.score = Math.min(19, activeNode.score + activeNode.scoreBonus);
                                        } else if (activeNode.scoreBonus < 0) {
                                            activeNode.score = Math.max(11, activeNode.score + activeNode.scoreBonus);
                                        }
                                        activeNode.kind = activeNode.radius - 8 - activeNode.score + 6;
                                        activeNode.energyLevel = activeNode.radius + 8 + activeNode.score - 6;
                                        activeNode.frames = activeNode.pivotX + activeNode.beamOffset;
                                        // Each beam is tested with 2 and bounds[11] as the box
                                        // size, starting bounds[11] past frames. The else-if plus
                                        // the reloading test allow at most one beam hit per frame.
                                        // A beam hit costs 5 from resetDelay, against 3 for
                                        // contact.
                                        if (!hero.reloading && isOverlapping(activeNode.kind, activeNode.frames + bounds[11], 2, bounds[11], hero.posX, hero.posY, hero.hitboxH, hero.hitboxW)) {
                                            hero.reloading = true;
                                            hero.reloadTimer = 6;
                                            hero.resetDelay = Math.max(0, hero.resetDelay - 5);
                                            if (hero.resetDelay == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        } else if (!hero.reloading && isOverlapping(activeNode.energyLevel, activeNode.frames + bounds[11], 2, bounds[11], hero.posX, hero.posY, hero.hitboxH, hero.hitboxW)) {
                                            hero.reloading = true;
                                            hero.reloadTimer = 6;
                                            hero.resetDelay = Math.max(0, hero.resetDelay - 5);
                                            if (hero.resetDelay == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        }
                                        if (activeNode.score == 11) {
                                            activeNode.scoreBonus = 1;
                                            activeNode.delay = 3;
                                        } else if (activeNode.score == 19) {
                                            activeNode.scoreBonus = -1;
                                        }
                                        break;
                                    case 3:
                                        activeNode.height = 20;
                                        activeNode.damage = 25;
                                        activeNode.delay = 0;
                                        break;
                                }
                                break;
                            case 5:
                                // Death effect: each frame spawns actor 55 at a random point in
                                // the anchor-by-owner box around the node, plus actor 56 on frames
                                // where height is even. The node ends when height reaches 0; a
                                // node entering with height 0 still gets one frame.
                                activeNode.height = (byte) Math.max(0, activeNode.height - 1);
                                spawnActor(55, activeNode.radius - activeNode.anchor / 2 + randomBelow(activeNode.anchor), activeNode.pivotX - activeNode.owner / 2 + randomBelow(activeNode.owner), 1);
                                if ((activeNode.height & 1) == 0) {
                                    spawnActor(56, activeNode.radius - activeNode.anchor / 2 + randomBelow(activeNode.anchor), activeNode.pivotX - activeNode.owner / 2 + randomBelow(activeNode.owner), 1);
                                }
                                if (activeNode.height == 0) {
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                    case 9:
                        switch (activeNode.state) {
                            case 1:
                                // Type 9 works like type 8 on the other axis. It enters by
                                // lowering radius until radius equals bounds[4] - mirror, then
                                // tracks hero.posY.
                                if (activeNode.radius > bounds[4] - activeNode.mirror) {
                                    if (tryMove(activeNode, 3)) {
                                        moveUnit(activeNode, 3);
                                    }
                                } else {
                                    activeNode.radius = bounds[4] - activeNode.mirror;
                                }
                                activeNode.height = (byte) Math.max(activeNode.height - 1, 0);
                                activeNode.damage = (byte) Math.max(activeNode.damage - 1, 0);
                                switch (activeNode.delay) {
                                    case 0:
                                        if (activeNode.pivotX > hero.posY) {
                                            activeNode.flag = 0;
                                        } else if (activeNode.pivotX < hero.posY) {
                                            activeNode.flag = 2;
                                        }
                                        if (tryMove(activeNode, activeNode.flag)) {
                                            moveUnit(activeNode, activeNode.flag);
                                        }
                                        if (activeNode.radius == bounds[4] - activeNode.mirror) {
                                            if (activeNode.height == 0) {
                                                activeNode.height = 20;
                                                activeNode.delay = 1;
                                            } else if (Math.abs(activeNode.pivotX - hero.posY) < 6 && activeNode.damage == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.damage = 25;
                                            }
                                        } else {
                                            if (Math.abs(activeNode.pivotX - hero.posY) < 6 && activeNode.damage == 0) {
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.damage = 25;
                                            }
                                        }
                                        break;
                                    case 1:
                                        // The weights match type 8, but the spreads differ. The
                                        // single shot here resets damage to 10 instead of 25, so
                                        // the aimed shot becomes available again sooner.
                                        switch (randomBelow(10)) {
                                            case 0:
                                            case 1:
                                                spawnSprite(activeNode, 8, 4);
                                                spawnSprite(activeNode, 8, 7);
                                                spawnSprite(activeNode, 8, 8);
                                                activeNode.height = 20;
                                                activeNode.damage = 25;
                                                activeNode.delay = 0;
                                                break;
                                            case 2:
                                            case 3:
                                                spawnSprite(activeNode, 10, 0);
                                                spawnSprite(activeNode, 10, 2);
                                                spawnSprite(activeNode, 10, 3);
                                                activeNode.height = 20;
                                                activeNode.damage = 25;
                                                activeNode.delay = 0;
                                                break;
                                            case 4:
                                                break;
                                            case 5:
                                            case 6:
                                            case 7:
                                                activeNode.frames = activeNode.pivotX;
                                                activeNode.team = activeNode.pivotX - 4;
                                                activeNode.kind = activeNode.radius - activeNode.mirror;
                                                activeNode.delay = 2;
                                                break;
                                            case 8:
                                                spawnSprite(activeNode, 5, 2);
                                                activeNode.height = 20;
                                                activeNode.damage = 10;
                                                activeNode.delay = 0;
                                                break;
                                            case 9:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        activeNode.frames = activeNode.pivotX;
                                        activeNode.team = activeNode.pivotX - 4;
                                        activeNode.kind = activeNode.radius - activeNode.mirror;
                                        // The second test also checks hero.reloading, so a frame
                                        // where the first beam hits cannot score a second hit.
                                        if (!hero.reloading && isOverlapping(activeNode.kind - bounds[8], activeNode.frames, bounds[4], 2, hero.posX, hero.posY, hero.hitboxH, hero.hitboxW)) {
                                            hero.reloading = true;
                                            hero.reloadTimer = 6;
                                            hero.resetDelay = Math.max(0, hero.resetDelay - 5);
                                            if (hero.resetDelay == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        }
                                        if (!hero.reloading && isOverlapping(activeNode.energyLevel - bounds[8], activeNode.frames, bounds[4], 2, hero.posX, hero.posY, hero.hitboxH, hero.hitboxW)) {
                                            hero.reloading = true;
                                            hero.reloadTimer = 6;
                                            hero.resetDelay = Math.max(0, hero.resetDelay - 5);
                                            if (hero.resetDelay == 0) {
                                                hero.state = 5;
                                                hero.phase = 0;
                                            }
                                        }
                                        // The type 9 beam has no width sweep. It stays up until
                                        // the damage countdown reaches 0, and then case 3 re-arms
                                        // both timers.
                                        if (activeNode.damage == 0) {
                                            activeNode.delay = 3;
                                        }
                                        break;
                                    case 3:
                                        activeNode.height = 20;
                                        activeNode.damage = 25;
                                        activeNode.delay = 0;
                                        break;
                                }
                                break;
                            case 5:
                                if (activeNode.alive > 2) {
                                    activeNode.state = 0;
                                }
                                break;
                        }
                        break;
                }
                // The pointers advance only on this path. The removal branch has already moved
                // activeNode to the successor, so advancing there too would skip a node.
                actorHead = activeNode;
                activeNode = activeNode.linked;
            }
        }
    }
}
