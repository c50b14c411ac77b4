/*
 * Builds the in-between frames from frame1 to frame2 for each of frNum steps, rebuilding every
 * unit found under the same name in both frames. Each edge keeps frame1's length and turns the
 * shorter way from its first angle toward its second, while base position, scale and alpha are
 * eased linearly. Attached units are then moved onto their master points, and background and
 * camera moves are tweened. A clone of frame2 is appended, so the list holds frNum + 1 frames, all
 * tagged with frame1's speed modifier and index.
 */
package ru.prinoto.stickman.interpolator;

import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.MathUtils;

// Interpolates edge angles while keeping edge lengths constant
public class ConstantLengthInterpolator implements IInterpolator {

	@Override
	public List<Frame> interpolate(Frame frame1, int frame1Index, Frame frame2, int frNum, Scene hostScene) {
		List<Frame> frames = new ArrayList<>();
		
		float speedMod = hostScene.getSpeedMod(frame1Index);
		
		// i runs 1..frNum and indexes the eased arrays, whose element 0 is frame1's value.
		// Easing.NO stops one step short of the end value, so the last generated frame is still a
		// step from frame2; the appended clone closes that gap.
		for (int i=1; i<frNum+1; ++i) { // generated frames
			Frame genFrame = new Frame(hostScene, -1);
			genFrame.mSpeedMod = speedMod;
			genFrame.mStartParentIndex = frame1Index;
			for (Unit unit1 : frame1.getUnits()) { // each unit
				Unit unit2 = frame2.findUnitByExactName(unit1.getName());
				if (unit2 != null) {
					float[] x_vals = Easing.make(Easing.NO, unit1.getBasePoint().x, unit2.getBasePoint().x, frNum);
					float[] y_vals = Easing.make(Easing.NO, unit1.getBasePoint().y, unit2.getBasePoint().y, frNum);
					
					Unit iunit = unit1.createInstance();
					iunit.setName(unit1.getName());
					
					float[] scale_vals = Easing.make(Easing.NO, unit1.getScale(), unit2.getScale(), frNum);
					float[] alpha_vals = Easing.make(Easing.NO, unit1.getAlpha(), unit2.getAlpha(), frNum);
					// A unit flipped in only one frame is taken as it stands in frame1 for every
					// step; only its scale and alpha are still eased.
					boolean flip = unit1.isFlipped() != unit2.isFlipped();
					if (flip) { // shouldn't interpolate flip
						iunit = unit1.clone();
					} else {
						for (UEdge edge1 : unit1.getEdges()) {
							// take edges in the second frame. They can have new points, for instance when
							// someone step their leg - it makes new point for a foot that can be created in the
							// second frame only
							UEdge edge2 = unit2.findEdgeByPointsId(edge1.mStart.getId(), edge1.mEnd.getId());
							
							// Both angles are brought into [0, 2π) below, so their difference lies
							// in (-2π, 2π).
							double rads1 = MathUtils.getAngle(edge1.mStart.x, edge1.mStart.y, 
									edge1.mEnd.x, edge1.mEnd.y);
							double rads2 = MathUtils.getAngle(edge2.mStart.x, edge2.mStart.y, 
									edge2.mEnd.x, edge2.mEnd.y);
							
							
							rads1 = normalizeAngle(rads1);
							rads2 = normalizeAngle(rads2);
							
							int sign = 1;
							float rads_diff = (float) (rads1 - rads2);
								
							// Picks the shorter rotation: rads_diff becomes its size and sign its
							// direction. With rads1 6.0 and rads2 0.2 the difference is 5.8, so
							// sign is -1 and rads_diff 0.483; the start angle -0.483 + 0.2 equals
							// 6.0 modulo 2π.
							if (rads_diff >= Math.PI) {
								sign = -1;
								rads_diff = (float) (2*Math.PI - rads_diff);
							} else if (rads_diff < -Math.PI) {
								rads_diff = (float) (2*Math.PI + rads_diff);
							}
							
							float[] rot_vals = Easing.make(Easing.NO, 0, rads_diff, frNum);
							// beta is the rotation still left at step i; with frNum 3 and
							// rads_diff 0.8, beta is 0.6, 0.4, 0.2.
							float beta = rads_diff - (rot_vals[i] - rot_vals[0]);
							
							double length = edge1.getLength();
							float dy = (float) (Math.sin(sign*beta + rads2)*length);
							double cosLength = Math.cos(sign*beta + rads2)*length;
							try {
								float dx = (float) cosLength;
								
								boolean isBase = edge1.mStart.isBase();
								UPoint end_p = edge1.mEnd.clone();

								UPoint start_p;
								// Only a base start point is cloned from frame1. Any other start
								// point must already be in iunit from an earlier edge, so parents'
								// edges have to come before their children's.
								if (isBase) {
									start_p = edge1.mStart.clone();
								} else {
									int id = edge1.mStart.getId();
									start_p = iunit.findPointById(id).clone();
								}
								
								start_p.setOwnUnit(iunit);
								end_p.setOwnUnit(iunit);
								
								// The end point sits at its start point plus the rotated offset;
								// for a base edge, both points are then shifted by the base
								// point's eased travel.
								end_p.x = start_p.x;
								end_p.y = start_p.y;

								end_p.x += dx;
								end_p.y += dy;
								
								if (edge1.mStart.isBase()) { // temp
									start_p.x += (x_vals[i]-x_vals[0]); // shift it
									start_p.y += (y_vals[i]-y_vals[0]); // shift it
									end_p.x += (x_vals[i]-x_vals[0]); // shift it
									end_p.y += (y_vals[i]-y_vals[0]); // shift it
									iunit.addPoint(start_p);
									
								}
								
								end_p.mParentId = start_p.getId();
								iunit.addPoint(end_p);
								
								iunit.setParentsAndDescendants();
							} catch (CloneNotSupportedException e) {
								throw new RuntimeException(e);
							} 
						}
					}
					
					
					float newScale = scale_vals[i];
					// Rescales by the factor between the eased target scale and the instance's
					// current scale.
					float ratio = newScale / iunit.getScale();

					iunit.scaleBy(ratio, true);
					
					float newAlpha = alpha_vals[i];
					iunit.setAlpha(newAlpha, false);
					
					iunit.linkEdges();
					
					genFrame.addUnit(iunit);
				}
			}
			
			// move every secondary unit to the proper place
			for (Unit iUnit : genFrame.getUnits()) {
				UPoint ibase = iUnit.getBasePoint();
				// A base with attachable 2 that is attached follows its master point only if both
				// frames attach it to the same point of the same unit; otherwise it is detached
				// for the in-between frames.
				if (ibase.mAttachable == 2 && ibase.mAttachedId != -1) {
					UPoint base1 = frame1.findUnitByExactName(iUnit.getName()).findPointById(ibase.getId());
					UPoint base2 = frame2.findUnitByExactName(iUnit.getName()).findPointById(ibase.getId());
					if (base1.mAttachedId != -1 && base2.mAttachedId != -1
							&& base1.mAttachedId == base2.mAttachedId
							&& base1.mAttachedUnitName.equals(base2.mAttachedUnitName)) {

						UPoint masterPoint = genFrame.findPoint(ibase.mAttachedUnitName, ibase.mAttachedId);
						if (masterPoint != null) {
							iUnit.moveTo(masterPoint.x, masterPoint.y);
						}
					} else { // different attachments through the interpolation period
						ibase.setAttached(null);
					}
				}
			}
			
			// bg
			if (TextUtils.equals(frame1.mBgName, frame2.mBgName)) { // same bg
				// Tweened only when both frames show the same background; otherwise frame1's move
				// is held.
				List<PictureMove> pmoves = PictureMove.tween(frame1.mBgMove, frame2.mBgMove, frNum);
				genFrame.mBgMove.set(pmoves.get(i));
			} else {
				genFrame.mBgMove.set(frame1.mBgMove);
			}
			genFrame.setBg(frame1.getBg());
			
			// camera
			PictureMove camMove1 = frame1.mCameraMove;
			PictureMove camMove2 = frame2.mCameraMove;
			if (camMove1.equals(camMove2)) {
				genFrame.mCameraMove.set(camMove1);
			} else {
				List<PictureMove> pmoves = PictureMove.tween(frame1.mCameraMove, frame2.mCameraMove, frNum);
				genFrame.mCameraMove.set(pmoves.get(i));
			}
			
			frames.add(genFrame);
		}
		
		Frame f2clone = frame2.clone(hostScene);
		f2clone.mSpeedMod = speedMod;
		f2clone.mStartParentIndex = frame1Index;
		
		frames.add(f2clone);
		
		Preconditions.checkState(frames.size() == frNum+1);
		
		return frames;
	}

	/**
	 * Wraps an angle into [0, 2π) with a single turn, so input must be within one turn of that
	 * range.
	 */
	private double normalizeAngle(double rad) {
		if (rad < 0) {
			rad += 2*Math.PI;
		} else if (rad >= 2*Math.PI) {
			rad -= 2*Math.PI;
		}
		return rad;
	}


}
