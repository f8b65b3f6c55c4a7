public final class NoteBoard {

    private AnimatedSprite[] laneNotes = null;
    private AnimatedSprite[] laneTargets = null;
    private AnimatedSprite[] kickDrumEnds = null;
    private AnimatedSprite[] leftMarkers = null;
    private int leftMarkerOffset = 0;
    private AnimatedSprite[] rightMarkers = null;
    private int rightMarkerOffset = 0;
    private AnimatedSprite[] hiddenFlashes = null;
    private int flashOffset = 0;
    private AnimatedSprite[] barSprites = null;
    private int barOffset = 0;

    public final void setLaneNotes(String[] names, int[][] positions, int posY, int col, int row) {
        if (names == null || positions == null) {
            return;
        } else {
            this.laneNotes 
                = new AnimatedSprite[positions.length < names.length ? positions.length : names.length];

            for (int i = 0; i < this.laneNotes.length; i++) {
                this.laneNotes[i] = new AnimatedSprite(FrameSet.load(names[i], col, row), positions[i][2], posY);
                this.laneNotes[i].frame = 1;
            }
        }
    }

    public final void setLaneTargets(String[] names, int[][] positions, int posY, int col, int row) {
        if (names == null || positions == null) {
            return;
        } else {
            this.laneTargets 
                = new AnimatedSprite[positions.length < names.length ? positions.length : names.length];

            for (int i = 0; i < this.laneTargets.length; i++) {
                this.laneTargets[i] = new AnimatedSprite(FrameSet.load(names[i], col, row), positions[i][2], posY);
                this.laneTargets[i].frame = 1;
            }

            FrameSet kickDrumFrameSet;
            if ((kickDrumFrameSet = FrameSet.load("kick_drum_ends", 2, 1)) != null) {
                this.kickDrumEnds = new AnimatedSprite[2];
                this.kickDrumEnds[0] = new AnimatedSprite(
                    kickDrumFrameSet,
                    this.laneTargets[0].posX - this.laneTargets[0].sequence.getWidth() / 2
                    - kickDrumFrameSet.getWidth() / 4,
                    posY + kickDrumFrameSet.getHeight() / 4 + 1
                );

                this.kickDrumEnds[0].frame = 0;
                this.kickDrumEnds[1] = new AnimatedSprite(
                    kickDrumFrameSet,
                    this.laneTargets[this.laneTargets.length - 1].posX
                    + this.laneTargets[0].sequence.getWidth() / 2 + this.laneTargets[0].sequence.getWidth() / 4,
                    posY + kickDrumFrameSet.getHeight() / 4 + 1
                );

                this.kickDrumEnds[1].frame = 1;
            }
        }
    }

    public final void setLeftMarkers(FrameSet markerFrameSet, int markerCount) {
        if (markerFrameSet == null) {
            return;
        } else {
            this.leftMarkers = new AnimatedSprite[markerCount];

            for (int i = 0; i < this.leftMarkers.length; i++) {
                this.leftMarkers[i] = new AnimatedSprite(markerFrameSet, -100, -100);
            }

            this.leftMarkerOffset = markerFrameSet.getHeight() / 2;
        }
    }

    public final void setRightMarkers(FrameSet markerFrameSet, int markerCount) {
        if (markerFrameSet == null) {
            return;
        } else {
            this.rightMarkers = new AnimatedSprite[markerCount];

            for (int i = 0; i < this.rightMarkers.length; i++) {
                this.rightMarkers[i] = new AnimatedSprite(markerFrameSet, 100, 100);
            }

            this.rightMarkerOffset = markerFrameSet.getHeight();
        }
    }

    public final void setHiddenFlashes(FrameSet flashFrameSet, int count) {
        if (flashFrameSet == null) {
            return;
        } else {
            this.hiddenFlashes = new AnimatedSprite[count];

            for (int i = 0; i < this.hiddenFlashes.length; i++) {
                this.hiddenFlashes[i] = new AnimatedSprite(flashFrameSet, -100, -100);
                this.hiddenFlashes[i].visible = false;
            }

            this.flashOffset = flashFrameSet.getHeight() / 2;
        }
    }

    public final void setBars(FrameSet barFrameSet, int laneCount) {
        if (barFrameSet == null) {
            return;
        } else {
            this.barSprites = new AnimatedSprite[laneCount];

            for (int i = 0; i < this.barSprites.length; i++) {
                this.barSprites[i] = new AnimatedSprite(barFrameSet, -100, -100);
            }

            this.barOffset = barFrameSet.getHeight() / 2;
        }
    }

    public final void layoutMarkers(Cell cell) {
        if (this.leftMarkers == null || cell == null || this.laneNotes == null) {
            return;
        } else {
            int maxIdx = this.leftMarkers.length < this.laneNotes.length 
                ? this.leftMarkers.length 
                : this.laneNotes.length;

            int i = 0;
            while (i < maxIdx) {
                if (cell.isSet(i)) {
                    this.leftMarkers[i].setPosition(
                        this.laneNotes[i].posX, 
                        this.laneNotes[i].posY - this.leftMarkerOffset
                    );
                }

                i++;
            }

            if (cell.isSet(3)) {
                for (i = 0; i < this.rightMarkers.length; i++) {
                    this.rightMarkers[i].setPosition(
                        this.laneTargets[i].posX,
                        this.laneTargets[i].posY - this.rightMarkerOffset
                    );
                }
            }
        }
    }

    public final void updateFlashes(Cell cell) {
        if (this.hiddenFlashes == null || cell == null 
            || this.laneNotes == null || this.leftMarkers == null) {
            return;
        } else {
            try {
                for (int i = 0; i < this.leftMarkers.length; i++) {
                    if (cell.isSet(i)) {
                        this.hiddenFlashes[i].moveTo(
                            this.laneNotes[i].posX,
                            this.laneNotes[i].posY - this.flashOffset
                        );

                        this.hiddenFlashes[i].visible = true;
                    }
                }
            } catch (Exception ex) {
                return;
            }
        }
    }

    public final void hideFlashes() {
        if (this.hiddenFlashes == null) {
            return;
        } else {
            for (int i = 0; i < this.hiddenFlashes.length; i++) {
                this.hiddenFlashes[i].visible = false;
            }
        }
    }

    public final void layoutBar(int i) {
        if (this.barSprites == null || this.laneNotes == null) {
            return;
        } else {
            if (i < this.barSprites.length && i < this.laneNotes.length) {
                this.barSprites[i].setPosition(
                    this.laneNotes[i].posX,
                    this.laneNotes[i].posY - this.barOffset
                );
            }
        }
    }

    public final void setLaneEnabled(int idx, boolean on) {
        if (idx >= 0 && idx < 3 && this.laneNotes != null 
            && idx <= this.laneNotes.length) {

            this.laneNotes[idx].frame = on ? 1 : 0;
        }

        if (3 == idx && this.laneTargets != null) {
            for (int i = 0; i < this.laneTargets.length; i++) {
                this.laneTargets[i].frame = on ? 0 : 1;
            }
        }
    }

    public final void setAllLanes(boolean on) {
        if (this.laneNotes != null) {
            for (int i = 0; i < this.laneNotes.length; i++) {
                this.laneNotes[i].frame = on ? 0 : 1;
            }
        }

        if (this.laneTargets != null) {
            for (int i = 0; i < this.laneTargets.length; i++) {
                this.laneTargets[i].frame = on ? 1 : 0;
            }
        }
    }

    public final void render(ScreenPainter g, boolean hideFullNotes) {
        if (this.laneTargets != null) {
            for (int i = 0; i < this.laneTargets.length; i++) {
                this.laneTargets[i].drawCurrentFrame(g);
            }

            if (this.kickDrumEnds != null) {
                for (int i = 0; i < this.kickDrumEnds.length; i++) {
                    this.kickDrumEnds[i].drawCurrentFrame(g);
                }
            }
        }

        if (this.leftMarkers != null) {
            for (int i = 0; i < this.rightMarkers.length; i++) {
                this.rightMarkers[i].drawFrame(g);
            }
        }

        if (this.laneNotes != null) {
            for (int i = 0; i < this.laneNotes.length; i++) {
                this.laneNotes[i].drawCurrentFrame(g);
            }
        }

        if (this.leftMarkers != null) {
            for (int i = 0; i < this.leftMarkers.length; i++) {
                this.leftMarkers[i].drawFrame(g);
            }
        }

        if (this.hiddenFlashes != null) {
            for (int i = 0; i < this.hiddenFlashes.length; i++) {
                this.hiddenFlashes[i].drawCentered(g);
            }
        }

        if (this.barSprites != null) {
            for (int i = 0; i < this.barSprites.length; i++) {
                this.barSprites[i].drawFrame(g);
            }
        }
    }

}
