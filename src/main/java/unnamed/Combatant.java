/*
 * Holds one battle participant's numbers and applies hits, skills, items, equipment and level-ups
 * to them. Each of the 19 stat rows keeps base, bonus, percent, effective value and an extra
 * column. The item, equipment and level-up paths rewrite the effective column as (base + bonus) *
 * percent / 100. A parallel status table of mode, amount and remaining turns adjusts that value
 * whenever it is read through getStatTotal. Row 3 column 0 is current HP, capped by row 2's
 * effective value, and row 5 column 0 is current MP, capped by row 4's; results are left in
 * hpDelta and mpDelta.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Combatant {
    public CombatView view;
    public boolean hidden;
    public boolean isAlly;
    public boolean dead;
    public boolean canAct = true;
    public int id;
    public int bodySpriteId;
    public int hpDelta;
    public int mpDelta;
    public int experience;
    public int rank;
    public int templateId;
    public int flags;
    public String name;
    /**
     * Rows are filled by the constructor from template value 2 onward; rows past the template's
     * length stay null.
     */
    public int[][] stats = new int[19][];
    /**
     * Per stat: [0] mode, where 1 means flat and anything else percent; [1] amount; [2] remaining
     * turns.
     */
    private int[][] statusEffects = new int[19][3];
    /**
     * One slot per equipment kind 10 to 14, holding the equipped item id or 0.
     */
    public short[] equipSlots = new short[5];
    public short[] skillIds;
    public short[] sprites;
    public int skillCursor;


    private Combatant() {
    }

    /**
     * Template value 0 is the id and value 1 the rank, and every later value becomes a stat row
     * {value, 0, 100, value, 0}, so the effective column starts equal to the base.
     */
    public Combatant(int count, boolean ally) {
        Template tmpl = GameData.getTemplate(count);
        id = tmpl.values[0];
        bodySpriteId = 5000 + id;
        isAlly = ally;
        rank = tmpl.values[1];
        templateId = count;
        name = tmpl.name;
        stats = new int[19][];

        for (int idx = 2; idx < tmpl.values.length; idx++) {
            stats[idx - 2] = new int[]{tmpl.values[idx], 0, 100, tmpl.values[idx], 0};
        }

        int[] stage;
        // Enemies take row 1 column 0 from the level table, indexed as (level - stage[0]) * 8 + 1
        // because the shift binds after the subtraction: level 5 with stage[0] = 3 gives 17.
        if (!isAlly) {
            int count2 = getStat(0, 0);
            stage = Tables.levelTable[count - 1];
            setStat(1, 0, stage[(count2 - stage[0] << 3) + 1], true);
        }

        if (tmpl.skillIds != null) {
            // Allies get an exact copy, while enemies and template-less combatants get 50 slots
            // whose unused entries stay 0.
            skillIds = ally ? new short[tmpl.skillIds.length] : new short[50];

            for (int idx2 = 0; idx2 < tmpl.skillIds.length; idx2++) {
                skillIds[idx2] = tmpl.skillIds[idx2];
            }
        } else {
            skillIds = new short[50];
        }

        sprites = tmpl.sprites;
        view = new CombatView(this);
    }

    /**
     * With true, zeroes every timer and refreshes each status in the view; otherwise counts active
     * timers down by one turn.
     */
    public final void updateStatusTimers(boolean a) {
        for (int v = 0; v < statusEffects.length; v++) {
            if (a) {
                statusEffects[v][2] = 0;
                view.refreshStatus(v);
            } else if (statusEffects[v][2] > 0) {
                statusEffects[v][2]--;
                view.dirty = false;
            }
        }
    }

    public final int getStat(int index, int v) {
        return stats[index][v];
    }

    /**
     * Linear search returning the first matching slot or -1; since unused slots hold 0, searching
     * for 0 finds the first free slot.
     */
    public final int findSkillIndex(int id) {
        int v = 0;

        while (true) {
            if (v >= skillIds.length) {
                v = -1;
                break;
            }

            if (skillIds[v] == id) {
                break;
            }

            ++v;
        }

        return v;
    }

    public final void setStat(int v, int a, int val, boolean absolute) {
        if (absolute) {
            stats[v][a] = val;
        } else {
            stats[v][a] += val;
        }
    }

    /**
     * Writes the 19 stat rows, skill ids, equipment and dead flag in that order, which load must
     * read back identically; any failure becomes an unchecked exception without a cause.
     */
    public final void save(DataOutputStream out) {
        try {
            for (int x = 0; x < stats.length; x++) {
                RandomUtil.writeArray(out, stats[x]);
            }

            RandomUtil.writeArray(out, skillIds);
            RandomUtil.writeArray(out, equipSlots);
            out.writeBoolean(dead);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public final void load(DataInputStream in) {
        try {
            for (int e = 0; e < stats.length; e++) {
                stats[e] = RandomUtil.readIntArray(in);
            }

            skillIds = RandomUtil.readShortArray(in);
            equipSlots = RandomUtil.readShortArray(in);
            dead = in.readBoolean();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * An active status changes the effective value: in flat mode it adds the amount, otherwise it
     * scales the value, so 40 with an amount of 25 becomes 40 * 125 / 100 = 50.
     */
    public final int getStatTotal(int v) {
        int val = stats[v][3];
        if (statusEffects[v][2] > 0) {
            if (statusEffects[v][0] == 1) {
                val += statusEffects[v][1];
            } else {
                val = val * (100 + statusEffects[v][1]) / 100;
            }
        }

        return val;
    }

    /**
     * Basic attack of attacker stat 6 against this target's stat 8. With a == 1 both sides use (6
     * - 8) * 12 / 10. Otherwise the attack is first multiplied by 1.2 against enemies or doubled
     * against allies. For example, 30 against 10 with a == 1 gives -24.
     */
    public final void applyHit(Combatant attacker, int a) {
        int v1;
        if (a == 1) {
            if (!isAlly) {
                v1 = -((attacker.getStatTotal(6) - getStatTotal(8)) * 12 / 10);
            } else {
                v1 = -((attacker.getStatTotal(6) - getStatTotal(8)) * 12 / 10);
            }
        } else if (!isAlly) {
            v1 = -(((attacker.getStatTotal(6) * 12) / 10 - getStatTotal(8)) * 12 / 10);
        } else {
            v1 = -(((attacker.getStatTotal(6) << 1) - getStatTotal(8)) * 12 / 10);
        }


        // A defence above the attack never heals; it only reduces the base damage to zero before
        // the random part.
        if (v1 > 0) {
            v1 = 0;
        }

        int hp;
        // Random extra damage: RandomUtil.next(5) plus 5 on enemies, plus 10 on allies.
        if (!isAlly) {
            hp = v1 - (RandomUtil.next(5) + 5);
        } else {
            hp = v1 - (RandomUtil.next(5) + 10);
        }

        int off = hp;
        // For each of stats 14 to 17 that the attacker flags in column 4, the damage grows by the
        // target's effective value of that stat taken as a percentage.
        for (int switchVal = 14; switchVal <= 17; switchVal++) {
            if (attacker.getStat(switchVal, 4) != 0) {
                hp += off * this.getStat(switchVal, 3) / 100;
            }
        }

        // The new HP is clamped against max HP (row 2 effective), and the change is kept in
        // hpDelta.
        hp = RandomUtil.clamp(hp + this.getStat(3, 0), this.getStat(2, 3));
        this.hpDelta = hp - this.getStat(3, 0);
        this.setStat(3, 0, hp, true);
        this.mpDelta = 0;
    }

    public final void applySkill(Combatant attacker, ItemData skill) {
        int hp;
        int mp;
        short dmg;
        // params[5] is the HP amount and params[4] picks flat (1) or percent; the attacker's own
        // side is healed and the other side damaged.
        if ((dmg = skill.params[5]) != 0) {
            if (attacker.isAlly == isAlly) {
                if (skill.params[4] == 1) {
                    hp = dmg;
                } else {
                    hp = getStat(2, 3) * dmg / 100;
                }

                // Healing skills of kinds where (kind - 20) % 4 is 2 or 3 also revive.
                if ((skill.kind - 20) % 4 > 1) {
                    dead = false;
                }
            } else {
                if (skill.params[4] == 1) {
                    hp = -dmg;
                } else {
                    int a1;
                    // Enemies defend with stat 8 against attack stat 6, allies with stat 9 against
                    // stat 7, and the attack is scaled by the skill percentage first.
                    if (!isAlly) {
                        a1 = -((attacker.getStatTotal(6) * dmg / 100 - getStatTotal(8)) * 12 / 10);
                    } else {
                        a1 = -((attacker.getStatTotal(7) * dmg / 100 - getStatTotal(9)) * 12 / 10);
                    }

                    // Every percent-based hit does at least 1 before the random part.
                    if (a1 > -1) {
                        a1 = -1;
                    }

                    if (!isAlly) {
                        hp = a1 - (RandomUtil.next(5) + 5);
                    } else {
                        hp = a1 - (RandomUtil.next(5) + 10);
                    }

                    // When nonzero, params[3] names a target stat whose effective value adds that
                    // percentage of extra damage.
                    if ((dmg = skill.params[3]) != 0) {
                        hp += hp * getStat(dmg, 3) / 100;
                    }
                }
            }

            hp = RandomUtil.clamp(hp + getStat(3, 0), getStat(2, 3));
            hpDelta = hp - getStat(3, 0);
            setStat(3, 0, hp, true);
        } else {
            hpDelta = 0;
        }

        int amount;
        // MP works like HP, with params[7] as the amount and params[6] as the flat switch; the
        // amount is negated against the other side.
        if ((amount = skill.params[7]) != 0) {
            if (attacker.isAlly != isAlly) {
                amount = -amount;
            }

            if (skill.params[6] == 1) {
                hp = RandomUtil.clamp(getStat(5, 0) + amount, getStat(4, 3));
            } else {
                mp = getStat(4, 3);
                hp = RandomUtil.clamp(getStat(5, 0) + mp * amount / 100, mp);
            }

            mpDelta = hp - getStat(5, 0);
            setStat(5, 0, hp, true);
        } else {
            mpDelta = 0;
        }

        int idx;
        // Effects come in groups of five: status index, three stored fields, then a chance; only
        // status 15 rolls, once for all three fields, reduced by the target's stat 17 percent.
        for (idx = 0; skill.effects != null && idx < skill.effects.length; idx += 5) {
            int roll = skill.effects[idx] == 15 ? RandomUtil.next(100) : 0;
            for (int i = 0; i < 3; i++) {
                if (skill.effects[idx] == 15) {
                    if (roll < skill.effects[idx + 4] * (100 - getStat(17, 3)) / 100) {
                        statusEffects[skill.effects[idx]][i] = skill.effects[idx + i + 1];
                        view.refreshStatus(skill.effects[idx]);
                    }
                } else {
                    statusEffects[skill.effects[idx]][i] = skill.effects[idx + i + 1];
                    view.refreshStatus(skill.effects[idx]);
                }
            }
        }

        // A nonzero column 4 on stat 10 caches its current total, so it is refreshed after
        // statuses change.
        if (getStat(10, 4) != 0) {
            setStat(10, 4, getStatTotal(10), true);
        }
    }

    /**
     * Applies a consumable; kinds 2 and 3 revive and clear all status timers before the HP and MP
     * parts.
     */
    public final void applyItem(ItemData item) {
        int hp;
        if (item.kind == 2 || item.kind == 3) {
            dead = false;
            updateStatusTimers(true);
        }

        short s;
        if ((s = item.params[3]) != 0) {
            if (item.params[2] == 1) {
                hp = RandomUtil.clamp(getStat(3, 0) + s, getStat(2, 3));
            } else {
                int mp = getStat(2, 3);
                hp = RandomUtil.clamp(getStat(3, 0) + mp * s / 100, mp);
            }

            hpDelta = hp - getStat(3, 0);
            setStat(3, 0, hp, true);
        } else {
            hpDelta = 0;
        }

        if ((s = item.params[5]) != 0) {
            if (item.params[4] == 1) {
                hp = RandomUtil.clamp(getStat(5, 0) + s, getStat(4, 3));
            } else {
                int mp = getStat(4, 3);
                hp = RandomUtil.clamp(getStat(5, 0) + mp * s / 100, mp);
            }

            mpDelta = hp - getStat(5, 0);
            setStat(5, 0, hp, true);
        } else {
            mpDelta = 0;
        }

        int idx;
        // From index 6, pairs of (stat index, amount) add permanently to the base and then
        // recompute the effective value.
        for (idx = 6; idx < item.params.length; idx += 2) {
            setStat(item.params[idx], 0, item.params[idx + 1], false);
            setStat(item.params[idx], 3, (getStat(item.params[idx], 0) + getStat(item.params[idx], 1)) * getStat(item.params[idx], 2) / 100, true);
        }

        // Item effects come in groups of four and always apply, with no roll and no view refresh.
        for (idx = 0; item.effects != null && idx < item.effects.length; idx += 4) {
            for (int i = 0; i < 3; i++) {
                statusEffects[item.effects[idx]][i] = item.effects[idx + i + 1];
            }
        }

        if (getStat(10, 4) != 0) {
            setStat(10, 4, getStatTotal(10), true);
        }
    }

    /**
     * Status 14 drains HP on each call: a flat amount in mode 1, otherwise a percentage of current
     * HP, so 25 of 80 gives -20; the argument is overwritten before use.
     */
    public final void applyBackfire(int a) {
        int scope = statusEffects[14][0];
        int val = statusEffects[14][1];
        int max = getStat(3, 0);
        if (scope == 1) {
            val = 0 - val;
        } else {
            val = 0 - max * val / 100;
        }

        a = RandomUtil.clamp(val + getStat(3, 0), getStat(2, 3));
        hpDelta = a - getStat(3, 0);
        setStat(3, 0, a, true);
        view.dirty = true;
        view.playEffect(5);
    }

    /**
     * Equips (true) or unequips (false) an item in slot kind - 10; the slot value rises or falls
     * by the id, so it returns to 0 on unequip.
     */
    public final void applyBuff(ItemData item, boolean on) {
        int mod = -1;
        if (on) {
            // unequip whatever currently occupies the slot first
            if (equipSlots[item.kind - 10] > 0) {
                applyBuff(GameData.getItem(equipSlots[item.kind - 10]), false);
            }

            mod = 1;
        }

        item.reserved += mod;
        int idx = item.kind - 10;
        equipSlots[idx] += mod * item.id;

        short[] raw = item.params;
        // From index 4, params hold triples of stat, column and amount, added or removed according
        // to mod.
        for (int i = 4; raw != null && i < raw.length; i += 3) {
            setStat(raw[i], raw[i + 1], raw[i + 2] * mod, false);
            setStat(raw[i], 3, (getStat(raw[i], 0) + getStat(raw[i], 1)) * getStat(raw[i], 2) / 100, true);
        }

        // Lower maxima after unequipping must not leave current HP or MP above them.
        if (getStat(3, 0) > getStat(2, 3)) {
            setStat(3, 0, getStat(2, 3), true);
        }

        if (getStat(5, 0) > getStat(4, 3)) {
            setStat(5, 0, getStat(4, 3), true);
        }

    }

    /**
     * Raises the level one step at a time up to the given value and returns false when that value
     * is below the current level. New skill ids are appended to learned without duplicates and are
     * not added to skillIds here.
     */
    public final boolean learnSkills(int level, Vector learned) {
        int currentLevel = getStat(0, 0);
        if (level < currentLevel) {
            return false;
        }
        int steps = level - currentLevel;
        int next = currentLevel;

        for (int step = 0; step < steps; step++) {
            next++;
            int[] stage = Tables.levelTable[templateId - 1];
            int at = (next - stage[0] << 3) + 1;
            setStat(0, 0, next, true);
            // Row 1 column 4 is reduced modulo the previous row 1 threshold, so that threshold
            // must be nonzero.
            setStat(1, 4, getStat(1, 4) % getStat(1, 0), true);
            setStat(1, 0, stage[at], true);
            setStat(2, 0, stage[at + 1], false);
            setStat(4, 0, stage[at + 2], false);
            setStat(6, 0, stage[at + 3], false);
            setStat(7, 0, stage[at + 4], false);
            setStat(8, 0, stage[at + 5], false);
            setStat(12, 0, stage[at + 6], false);
            setStat(10, 0, stage[at + 7], false);

            // Rows 2 and up are recomputed after the growth has been added to their base.
            for (int i = 2; i < stats.length; i++) {
                int[] row = stats[i];
                row[3] = (row[0] + row[1]) * row[2] / 100;
            }

            // Each step refills HP and MP and revives.
            setStat(3, 0, getStat(2, 3), true);
            setStat(5, 0, getStat(4, 3), true);
            dead = false;
            short[] learnTable = Tables.skillLearn[templateId];
            int current = getStat(0, 0);

            // Learn table pairs are (level, skill item id): a skill for exactly this level is
            // always offered, and an earlier one only if it is not already known.
            for (int i = 0; i < learnTable.length; i += 2) {
                if (learnTable[i] <= current) {
                    ItemData skill = GameData.getItem(learnTable[i + 1]);
                    if (learnTable[i] == current || learnTable[i] < current && findSkillIndex(skill.id) == -1) {
                        Integer id = new Integer(skill.id);
                        if (learned.indexOf(id) < 0) {
                            learned.addElement(id);
                        }
                    }
                }
            }
        }

        return true;
    }

    public final boolean isStatusActive(int index) {
        return statusEffects[index][2] > 0;
    }
}
