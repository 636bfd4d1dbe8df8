/*
 * Models a tree of packs, each with a type, a value and an isExist flag, and with child packs
 * beneath it. getRecursiveCheckExistDocumentItemPack finds the node whose value matches a scanned
 * barcode. updateRecursiveChecked then sets that node and its subtree and recomputes every
 * ancestor, so a parent is marked only when all its children are. level and parentPack are
 * transient, so they are not serialized; the caller must set them after building the tree, or the
 * upward pass stops at the node.
 */
package seldavia.tsd.shared.models;

import java.util.Arrays;

public class CheckExistDocumentItemPack {
    private String type;
    private String value;
    private boolean isExist;
    private CheckExistDocumentItemPack[] packs;
    private transient int level;
    private transient CheckExistDocumentItemPack parentPack;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getIsExist() {
        return isExist;
    }

    public void setIsExist(boolean exist) {
        isExist = exist;
    }

    public CheckExistDocumentItemPack[] getPacks() {
        return packs;
    }

    public void setPacks(CheckExistDocumentItemPack[] packs) {
        this.packs = packs;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public CheckExistDocumentItemPack getParentPack() {
        return parentPack;
    }

    public void setParentPack(CheckExistDocumentItemPack parentPack) {
        this.parentPack = parentPack;
    }

    /**
     * Depth-first: a node's own value is checked before its children, and the first match in array
     * order wins, so duplicate values return the earliest. Returns null when nothing matches; a
     * null value in a visited node, or a null packs array, throws NullPointerException.
     */
    public static CheckExistDocumentItemPack getRecursiveCheckExistDocumentItemPack(
            CheckExistDocumentItemPack[] packs,
            String barcodeData
    ) {
        for (final CheckExistDocumentItemPack targetPack: packs) {
            if (targetPack.getValue().equals(barcodeData)) {
                return targetPack;
            }

            CheckExistDocumentItemPack response = null;

            if (targetPack.getPacks() != null && targetPack.getPacks().length > 0) {
                response = getRecursiveCheckExistDocumentItemPack(targetPack.getPacks(), barcodeData);
            }

            if (response != null) {
                return response;
            }
        }

        return null;
    }

    /**
     * Sets the isExist flag of this node and all its descendants, then re-evaluates the ancestors.
     */
    public void updateRecursiveChecked(boolean exist) {
        this.setIsExist(exist);

        if (this.getPacks() != null && this.getPacks().length > 0) {
            updateIsExistChildPack(this.getPacks(), exist);
        }

        if (this.getParentPack() != null) {
            raiseIsExist(this.getParentPack(), exist);
        }
    }

    private void updateIsExistChildPack(CheckExistDocumentItemPack[] packs, boolean exist) {
        for (CheckExistDocumentItemPack p : packs) {
            p.setIsExist(exist);

            if (p.getPacks() != null && p.getPacks().length > 0) {
                updateIsExistChildPack(p.getPacks(), exist);
            }
        }
    }

    /**
     * A parent becomes true only when every child is true, else false; every ancestor is then
     * re-evaluated the same way.
     */
    private void raiseIsExist(CheckExistDocumentItemPack parent, boolean exist) {
        // Example: with three children where one is set true and two are false, the parent becomes
        // false; once all three are true it becomes true, and the same check repeats one level up.
        if (Arrays.stream(parent.getPacks()).allMatch(p -> p.getIsExist())) {
            parent.setIsExist(true);

            if (parent.getParentPack() != null)  {
                raiseIsExist(parent.getParentPack(), exist);
            }
        } else {
            parent.setIsExist(false);

            if (parent.getParentPack() != null)  {
                raiseIsExist(parent.getParentPack(), exist);
            }
        }
    }
}
