package com.syvotia.android.client.svg;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Parses an SVG path string into absolute "M", "C" and "Z" commands plus their points, so that two
 * such paths can be blended by interpolatePath.
 */
public class SvgPath {

	private static final int ERR_OK = 0;
	private static final int SUB_INI = 0;
	private static final int SUB_PRE = 1;
	private static final int SUB_INT = 2;
	private static final int SUB_FRA = 3;
	private float[] numbers = new float[6];
	private int numCount;
	private ArrayList<String> mCommands = new ArrayList<String>();
	private ArrayList<Point> mPoint = new ArrayList<Point>();
	private float mScale;
	
	/**
	 * The whole string is fed through the parser one character at a time; size is kept as the
	 * output scale for interpolatePath.
	 */
	public SvgPath(String svgPath, float size) {
		mScale = size;
		numCount = 0;
		last_x = 0;
		last_y = 0;
		cmd = ' ';
		sub = SUB_INI;
		for (int i=0; i<svgPath.length(); i++) {
			Path_ParseChar(svgPath.charAt(i)); 
		}
		Path_ParseChar(' ');
	}

  class Point {
    public float x;
    public float y;

    Point(float x, float y) {
      this.x = x;
      this.y = y;
    }
  }

	/** Last processed (current) coordinates */
	private float last_x;
	private float last_y;

	/** Current path command */
	int cmd;
	/** Current parser state */
	int sub;
	private float sign;
	private int   frac;
	private float number;


	/**
	 * Applies the sign and the decimal places to the finished number. '.' sets frac to 1 and each
	 * later digit adds 1, so frac - 1 is the count of digits after the dot. For "12.34" number is
	 * 1234 and frac is 3, which gives 1234 * 10^-2 = 12.34.
	 */
	int emitNumber() {
	  number *= sign;
	  if (frac > 0) frac--;
	  number *= (float)Math.pow(10.0, -frac);
	  numbers[numCount++] = number;

	  sub = SUB_PRE;
	  sign = 1;
	  frac = 0;

	  // Only absolute M and C add to mCommands and mPoint. The other commands only move last_x and
	  // last_y.
	  switch (cmd) {
	    case 'M':
	      if (numCount == 2){
	        last_x = numbers[0]; last_y = numbers[1];
	        mCommands.add("M");
	        mPoint.add(new Point(last_x, last_y));
	        numCount = 0;
	        // Further coordinate pairs after a moveto are read as lineto pairs.
	        cmd = 'L';
	      }
	      break;
	    case 'm':
	      if (numCount == 2){
	        last_x += numbers[0]; last_y += numbers[1];
	        numCount = 0;
	        cmd = 'l';
	      }
	      break;
	    case 'L':
	      if (numCount == 2){
	        last_x = numbers[0]; last_y = numbers[1];
	        numCount = 0;
	        cmd = 'L';
	      }
	      break;
	    case 'l':
	      if (numCount == 2){
	        last_x += numbers[0]; last_y += numbers[1];
	        numCount = 0;
	        cmd = 'l';
	      }
	      break;
	    case 'H':
	      if (numCount == 1){
	        last_x = numbers[0];
	        numCount = 0;
	      }
	      break;
	    case 'h':
	      if (numCount == 1){
	        last_x += numbers[0];
	        numCount = 0;
	      }
	      break;
	    case 'V':
	      if (numCount == 1){
	        last_y = numbers[0];
	        numCount = 0;
	      }
	      break;
	    case 'v':
	      if (numCount == 1){
	        last_y += numbers[0];
	        numCount = 0;
	      }
	      break;
	    case 'C':
	      if (numCount == 6){
	        last_x = numbers[4]; last_y = numbers[5];
	        mCommands.add("C");
	        mPoint.add(new Point(numbers[0], numbers[1]));
	        mPoint.add(new Point(numbers[2], numbers[3]));
	        mPoint.add(new Point(numbers[4], numbers[5]));
	        numCount = 0;
	      }
	      break;
	    case 'c':
	      if (numCount == 6){
	        numbers[0] += last_x; numbers[1] += last_y;
	        numbers[2] += numbers[0]; numbers[3] += numbers[1];
	        numbers[4] += numbers[2]; numbers[5] += numbers[3];
	        last_x = numbers[4]; last_y = numbers[5];
	        numCount = 0;
	      }
	      break;
	    case 'S':
	      if (numCount == 4){
	        last_x = numbers[2]; last_y = numbers[3];
	        numCount = 0;
	      }
	      break;
	    case 's':
	      if (numCount == 4){
	        numbers[0] += last_x; numbers[1] += last_y;
	        numbers[2] += numbers[0]; numbers[3] += numbers[1];
	        last_x = numbers[2]; last_y = numbers[3];
	        numCount = 0;
	      }
	      break;
	    case 'Q':
	      if (numCount == 4){
	        last_x = numbers[2]; last_y = numbers[3];
	        numCount = 0;
	      }
	      break;
	    case 'q':
	      if (numCount == 4){
	        numbers[0] += last_x; numbers[1] += last_y;
	        numbers[2] += numbers[0]; numbers[3] += numbers[1];
	        last_x = numbers[2]; last_y = numbers[3];
	        numCount = 0;
	      }
	      break;
	    case 'Z':
	    case 'z':
	      mCommands.add("Z");
	      numCount = 0;
	      break;
	  }
	  // numbers holds six values. Commands with no case here, such as A and T, would otherwise
	  // write past the end on the seventh number.
	  if (numCount == 6) numCount  = 0;

	  return ERR_OK;
	}

	/**
	 * This is a character-level state machine. SUB_INI ignores numbers until the first command
	 * letter, SUB_PRE waits for a number to start, and SUB_INT is inside a number.
	 */
	int Path_ParseChar(int ch){
	  switch (ch){
	    case '-':
	      switch (sub){
	        // In "10-5", the minus ends 10 and starts -5. emitNumber resets sign to 1 before it is
	        // negated here.
	        case SUB_INT:
	          emitNumber();
	          sign = -sign;
	          break;
	        case SUB_PRE:
	          sign = -sign;
	          break;
	        default:
	          break;
	      }
	      return ERR_OK;
	    case 'E':
	    case 'e':
	      break;
	    case 'a': case 'A': // "elliptic arc"
	    case 'M': case 'm': // moveTo
	    case 'L': case 'l': // lineTo
	    case 'C': case 'c': // curveTo (Bezier)
	    case 'Q': case 'q': // quadTo
	    case 'T': case 't': // quadTo-cont
	    case 'S': case 's': // curveTo-cont
	    case 'H': case 'h': // horizTo
	    case 'V': case 'v': // vertTo
	    case 'Z': case 'z': // close
	      // A pending number is emitted under the old command first. Resetting numCount then drops
	      // any half-filled group.
	      switch (sub){
	        case SUB_INT:
	          emitNumber(); break;
	        default:
	          break;
	      }
	      cmd = ch;
	      if (ch == 'Z' || ch == 'z') mCommands.add("Z");
	      sub = SUB_PRE;
	      number = 0;
	      sign = 1;
	      frac = 0;
	      numCount = 0;
	      return ERR_OK;
	    case '.':
	      switch (sub){
	        case SUB_INT:
	          // a second dot starts a new number
	          if (frac > 0){
	            emitNumber();
	          }
	          break;
	        default:
	          break;
	      }
	      frac = 1;
	      return ERR_OK;
	    // frac is counted before the state check, so ".5" yields 5 with frac 2, which gives 0.5.
	    case '0': case '1': case '2': case '3': case '4':
	    case '5': case '6': case '7': case '8': case '9':
	      if (frac > 0) frac++;
	      switch (sub){
	        case SUB_PRE:
	          number = ch - '0';
	          sub = SUB_INT;
	          break;
	        case SUB_INT:
	          number *= 10;
	          number += ch -'0';
	          break;
	        default:
	          break;
	      }
	      return ERR_OK;

	    // Separators and any other unlisted character end the current number.
	    case ' ': case '\t': case '\n': case '\r': case ',':
	      break;
	    default:
	      break;
	  }
	  switch (sub) {
	    case SUB_INT:
	      emitNumber();break;
	    default:
	      break;
	  }
	  return ERR_OK;
	}

	/**
	 * Interpolates between two parsed paths with the same command structure.
	 * @param toInterpolate SvgPath to interpolate
	 * @param interpolated SvgPath which is interpolated
	 * @param fraction fraction of interpolation
	 * @return the interpolated, scaled path
	 */
	public static Path interpolatePath(SvgPath toInterpolate, SvgPath interpolated, float fraction) {
		// The walk follows the first path's commands, and m steps 1 per M and 3 per C. Both paths
		// need the same command sequence, or get(m) can run past the end or pair unrelated points.
		// Only the first path's scale is used. Each coordinate is scale * lerp - 0.5. With x = 10
		// and 20, fraction 0.25 and scale 2, this gives 2 * 12.5 - 0.5 = 24.5.
		Path result = new Path();
		int m = 0;
		for (String c: toInterpolate.mCommands) {
			switch(c) {
			case "M":
				result.moveTo(toInterpolate.mScale * (toInterpolate.mPoint.get(m).x * (1-fraction)
						+ interpolated.mPoint.get(m).x * (fraction)) - 0.5f,
						toInterpolate.mScale * (toInterpolate.mPoint.get(m).y * (1-fraction)
						+ interpolated.mPoint.get(m).y * (fraction)) - 0.5f);
				m++;
				break;
			case "C":
				result.cubicTo(
						toInterpolate.mScale * (toInterpolate.mPoint.get(m+0).x * (1-fraction)
						+ interpolated.mPoint.get(m+0).x * (fraction)) - 0.5f,
						toInterpolate.mScale * (toInterpolate.mPoint.get(m+0).y * (1-fraction)
						+ interpolated.mPoint.get(m+0).y * (fraction)) - 0.5f,
						toInterpolate.mScale * (toInterpolate.mPoint.get(m+1).x * (1-fraction)
						+ interpolated.mPoint.get(m+1).x * (fraction)) - 0.5f,
						toInterpolate.mScale * (toInterpolate.mPoint.get(m+1).y * (1-fraction)
						+ interpolated.mPoint.get(m+1).y * (fraction)) - 0.5f,
						toInterpolate.mScale * (toInterpolate.mPoint.get(m+2).x * (1-fraction)
						+ interpolated.mPoint.get(m+2).x * (fraction)) - 0.5f,
						toInterpolate.mScale * (toInterpolate.mPoint.get(m+2).y * (1-fraction)
						+ interpolated.mPoint.get(m+2).y * (fraction)) - 0.5f);
				m += 3;
				break;
      case "Z":
        result.close();
        break;

			}
		}
		return result;
	}
}
