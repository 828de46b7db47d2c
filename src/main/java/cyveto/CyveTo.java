/*
 * Finds a four-sided code in a BitMatrix and samples it into a grid of module bits. detect() takes
 * four points from WhiteRectangleDetector and reorders them so that the side with the fewest
 * black/white transitions comes first. It then replaces the last point with a computed fourth
 * corner, shifts all four corners, and counts transitions along two sides to size the grid before
 * handing the corners to GridSampler. countTransitions, a Bresenham walk over the shared image,
 * drives each of these choices, and expandPoint supplies the probe points it walks from. When
 * neither fourth-corner candidate lies inside the image, detect() throws NotFoundException.
 */
package cyveto;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * <p>Locates a square barcode in an image and samples its module grid.</p>
 *
 */
public final class CyveTo {

  /**
   * Image read by every transition count, by the bounds check and by the final sampling; it is
   * final, so it is never replaced after construction.
   */
  private final BitMatrix image;
  /**
   * Built once in the constructor; each detect() call starts from the four points it returns.
   */
  private final WhiteRectangleDetector rectangleDetector;

  /**
   * <p>Creates a detector that searches the given <code>image</code>.</p>
   *
   */
  public CyveTo(BitMatrix image) throws NotFoundException {
    this.image = image;
    // WhiteRectangleDetector's constructor can throw NotFoundException, which is why this
    // constructor declares it.
    rectangleDetector = new WhiteRectangleDetector(image);
  }

  /**
   * Replaces points[3] with a better estimate. candidate1 moves D by (C − B)/(top + 1) and
   * candidate2 moves it by (A − B)/(right + 1), where top and right are transition counts toward D
   * from probe points just off A and C. With C − B = (100, 0) and top = 9, candidate1 sits 10
   * pixels right of D. Returns null only when both candidates fail isInImage; if exactly one
   * fails, the other is returned.
   */
  private ResultPoint computeFourthCorner(ResultPoint[] points) {
    ResultPoint pointA = points[0];
    ResultPoint pointB = points[1];
    ResultPoint pointC = points[2];
    ResultPoint pointD = points[3];

    int abTop = countTransitions(pointA, pointD);

    // E sits 1/((n + 1) * 4 + 1) of the way from A toward B, where n is the transition count from
    // B to D; n = 3 gives 1/17, so the walk to D starts just beside the corner.
    ResultPoint pointE = expandPoint(pointA, pointB, (countTransitions(pointB, pointD) + 1) * 4);
    ResultPoint pointF = expandPoint(pointC, pointB, (abTop + 1) * 4);

    int top = countTransitions(pointE, pointD);
    int right = countTransitions(pointF, pointD);

    // Two candidates for the fourth corner, one from each neighbouring side
    ResultPoint candidate1 = new ResultPoint(
        pointD.getX() + (pointC.getX() - pointB.getX()) / (top + 1),
        pointD.getY() + (pointC.getY() - pointB.getY()) / (top + 1));

    ResultPoint candidate2 = new ResultPoint(
        pointD.getX() + (pointA.getX() - pointB.getX()) / (right + 1),
        pointD.getY() + (pointA.getY() - pointB.getY()) / (right + 1));
    if (!isInImage(candidate1)) {
      if (isInImage(candidate2)) {
        return candidate2;
      }
      return null;
    }
    if (!isInImage(candidate2)) {
      return candidate1;
    }

    // When both candidates fit, the one whose lines to E and F cross more transitions wins; on a
    // tie candidate2 is returned.
    int candidate1Total = countTransitions(pointE, candidate1) + countTransitions(pointF, candidate1);
    int candidate2Total = countTransitions(pointE, candidate2) + countTransitions(pointF, candidate2);

    if (candidate1Total > candidate2Total) {
      return candidate1;
    } else {
      return candidate2;
    }
  }

  /**
   * Compares the sides A–B, B–D, D–C and C–A in that order. Every possible result is a rotation of
   * the cycle C, A, B, D, so neighbouring corners stay adjacent. Each test uses a strict
   * greater-than, so on equal counts the earlier side is kept.
   */
  private ResultPoint[] orderCorners(ResultPoint[] points) {
    ResultPoint pointA = points[0];
    ResultPoint pointB = points[1];
    ResultPoint pointD = points[3];
    ResultPoint pointC = points[2];

    int abTop = countTransitions(pointA, pointB);
    int baTop = countTransitions(pointB, pointD);
    int adTop = countTransitions(pointD, pointC);
    int dcTop = countTransitions(pointC, pointA);

    ResultPoint corners[] = new ResultPoint[4];
    corners[0] = pointC;
    corners[1] = pointA;
    corners[2] = pointB;
    corners[3] = pointD;

    // Put the side with the fewest transitions between corners[1] and corners[2]
    if (abTop > baTop) {
      corners[0] = pointA;
      corners[1] = pointB;
      corners[2] = pointD;
      corners[3] = pointC;
      // abTop now holds the smallest count seen so far, so the next test compares against the
      // running minimum.
      abTop = baTop;
    }

    if (abTop > adTop) {
      corners[0] = pointB;
      corners[1] = pointD;
      corners[2] = pointC;
      corners[3] = pointA;
    } else {
      // adTop carries the running minimum into the last test; in the other branch it already is
      // the minimum.
      adTop = abTop;
    }

    if (adTop > dcTop) {
      corners[0] = pointD;
      corners[1] = pointC;
      corners[2] = pointA;
      corners[3] = pointB;
    }
    
    return corners;
  }

  /**
   *
   * Order the points, so that they form a rectangle in the dominant mark orientation
   * The ordering has to be done in order to allow computation of expected width and
   * height of the barcode
   */
  private ResultPoint[] rotateCorners(ResultPoint[] points) {
    ResultPoint pointA = points[0];
    ResultPoint pointB = points[1];
    ResultPoint pointC = points[2];
    ResultPoint pointD = points[3];

    // The step comes from the A–D transition count: 5 transitions give 24, placing both probe
    // points 1/25 of the way along B–C from either end.
    int top = countTransitions(pointA, pointD);
    
    int step = (top + 1) * 4;
    ResultPoint topLeftPoint = expandPoint(pointB, pointC, step);
    ResultPoint topRightPoint = expandPoint(pointC, pointB, step);

    // Keep the order if the side towards pointA has fewer transitions, otherwise rotate by one
    if (countTransitions(topLeftPoint, pointA) < countTransitions(topRightPoint, pointD)) {
      points[0] = pointA;
      points[1] = pointB;
      points[2] = pointC;
      points[3] = pointD;
    } else {
      points[0] = pointB;
      points[1] = pointC;
      points[2] = pointD;
      points[3] = pointA;
    }
    
    // The array passed in is rewritten in place and returned, so the caller's array now holds the
    // new order.
    return points;
  }

  /**
   * Bounds test for fourth-corner candidates; x may range from 0 to width − 1 and y up to height −
   * 1.
   */
  private boolean isInImage(ResultPoint point) {
    return point.getX() >= 0 && point.getX() <= image.getWidth() - 1 && point.getY() > 0 && point.getY() <= image.getHeight() - 1;
  }

  /**
   * Callers pass the centre's x and y as top and bottom. Each coordinate moves one pixel away from
   * that centre, and a coordinate lying exactly on it moves up by one. With centre (50, 50), point
   * (10, 90) becomes (9, 91).
   */
  private static ResultPoint pushOutward(ResultPoint p, float top, float bottom) {
    float x = p.getX();
    float y = p.getY();

    if (x < top) {
      x--;
    } else {
      x++;
    }

    if (y < bottom) {
      y--;
    } else {
      y++;
    }
    
    return new ResultPoint(x, y);
  }

  /**
   * Samples an image for a rectangular code of the given width and height.
   */
  private static BitMatrix sampleGrid(BitMatrix image,
                                      ResultPoint bottomLeft,
                                      ResultPoint bottomRight,
                                      ResultPoint middle,
                                      ResultPoint topRight,
                                      int topLeftDimension, int right) throws NotFoundException {

    // Maps bottomLeft to module centre (0.5, 0.5), topRight to (dim − 0.5, 0.5), middle to (dim −
    // 0.5, right − 0.5) and bottomRight to (0.5, right − 0.5) of a topLeftDimension × right grid.
    // The half-module offsets make each bit read at its module's centre, and any NotFoundException
    // from the sampler propagates.
    GridSampler transform = GridSampler.getInstance();
    return transform.sampleGrid(image,
                                topLeftDimension,
                                right,
                                0.5f,
                                0.5f,
                                topLeftDimension - 0.5f,
                                0.5f,
                                topLeftDimension - 0.5f,
                                right - 0.5f,
                                0.5f,
                                right - 0.5f,
                                bottomLeft.getX(),
                                bottomLeft.getY(),
                                topRight.getX(),
                                topRight.getY(),
                                middle.getX(),
                                middle.getY(),
                                bottomRight.getX(),
                                bottomRight.getY());
    
  }

  /**
   * Moves start toward anchor by 1/(step + 1) of the distance between them: start (0, 0), anchor
   * (10, 0) and step 4 give (2, 0). Every caller in this class passes a step of at least 4, so the
   * divisor is at least 5.
   */
  private static ResultPoint expandPoint(ResultPoint start, ResultPoint anchor, int step) {
    
    float outX = (anchor.getX() - start.getX()) / (float) (step + 1);
    float outY = (anchor.getY() - start.getY()) / (float) (step + 1);

    float x1 = start.getX() + outX;
    float y1 = start.getY() + outY;

    ResultPoint center = new ResultPoint(x1, y1);
    return center;
  }

  /**
   * Returns each input corner in the same position after three moves: pushOutward shifts it one
   * pixel away from the centre, then two expandPoint calls pull it toward its two neighbours in
   * the cycle 0–1–2–3. The first pull runs along side 0–1 or 2–3 by 1/(4(right + 1) + 1) of that
   * side, and the second runs toward the other neighbour by 1/(4(top + 1) + 1). The locals are
   * reused across roles, yet result[2] is the moved points[2] and result[3] the moved points[3].
   */
  private ResultPoint[] expandCorners(ResultPoint[] points) {
    ResultPoint topLeft = points[0];
    ResultPoint topRight = points[1];
    ResultPoint bottomRight = points[2];
    ResultPoint middle = points[3];

    // Expand just a tad
    int abTop = countTransitions(topLeft, middle) + 1;

    ResultPoint topLeftTop = expandPoint(topLeft, topRight, (countTransitions(bottomRight, middle) + 1) * 4);
    ResultPoint topRightTop = expandPoint(bottomRight, topRight, abTop * 4);

    // top and right count transitions toward corner 3 from probe points beside corners 0 and 2,
    // and they set how far the later pulls move.
    int top = countTransitions(topLeftTop, middle);
    int right = countTransitions(topRightTop, middle);

    // Make the dimensions (top + 1) and (right + 1) even
    if ((top & 0x01) != 1) {
      // A count of 10 becomes 11, giving a divisor of 4 × 12 + 1 = 49 in the second pull; an odd
      // count stays as it is.
      top++;
    }
    if ((right & 0x01) != 1) {
      right++;
    }
    
    // The average of the four corners serves as the centre that pushOutward moves away from.
    float centerX = (topLeft.getX() + topRight.getX() + bottomRight.getX() + middle.getX()) / 4f;
    
    float centerY = (topLeft.getY() + topRight.getY() + bottomRight.getY() + middle.getY()) / 4f;
    
    topLeft = pushOutward(topLeft, centerX, centerY);
    topRight = pushOutward(topRight, centerX, centerY);
    bottomRight = pushOutward(bottomRight, centerX, centerY);
    middle = pushOutward(middle, centerX, centerY);
    ResultPoint tempPoint, tempPoint1;
    int step = 4 * (right + 1);
    ResultPoint tempX, tempY;
    tempX = expandPoint(topLeft, topRight, step);
    tempY = expandPoint(tempX, middle, (top + 1) * 4);
    
    tempPoint1 = expandPoint(topRight, topLeft, step);
    tempPoint = expandPoint(tempPoint1, bottomRight, (top + 1) * 4);
    
    tempPoint1 = expandPoint(bottomRight, middle, step);
    tempPoint1 = expandPoint(tempPoint1, topRight, (top + 1) * 4);
    
    bottomRight = expandPoint(middle, bottomRight, step);
    bottomRight = expandPoint(bottomRight, topLeft, (top + 1) * 4);
    
    middle = tempPoint1;
    topLeft = tempY;
    topRight = tempPoint;
    
    ResultPoint[] result = new ResultPoint[4];
    result[0] = topLeft;
    result[1] = topRight;
    result[2] = middle;
    result[3] = bottomRight;
    return result;
    
  }

  /**
   * Counts the number of black/white transitions between two points, using something like Bresenham's algorithm.
   */
  private int countTransitions(ResultPoint start, ResultPoint end) {
    // Mild variant of Bresenham's algorithm;
    // see http://en.wikipedia.org/wiki/Bresenham's_line_algorithm
    int fromX = (int) start.getX();
    int fromY = (int) start.getY();
    int toX = (int) end.getX();
    // The end's y is clamped to height − 1 so the walk never targets a row below the image.
    int toY = Math.min(image.getHeight() - 1, (int) end.getY());

    // For steep lines the axes are swapped, so the loop always steps one pixel at a time along the
    // longer axis.
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }
    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);
    int error = -dx / 2;
    int ystep = fromY < toY ? 1 : -1;
    int xstep = fromX < toX ? 1 : -1;
    int transitions = 0;
    // The start pixel seeds the comparison, so the first iteration re-reads it and adds nothing.
    boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);
    // The end pixel itself is never read, and a start and end in the same column give 0. Along
    // black, black, white, white, black before the end, the count is 2.
    for (int i = fromX, y = fromY; i != toX; i += xstep) {

      boolean isBlack = image.get(steep ? y : i, steep ? i : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }
      error += dy;
      if (error > 0) {
        // Stops early once y has reached toY and would otherwise step past it.
        if (y == toY) {
          break;
        }
        y += ystep;
        error -= dx;
      }
    }
    return transitions;
  }

  /**
   * <p>Detects a code supposedly in the image.</p>
   *
   * @return {@link DetectorResult} encapsulating results of detecting a code
   * @throws NotFoundException if no code can be found
   */
  public DetectorResult detect() throws NotFoundException {
    // Any NotFoundException from the rectangle detector propagates from here.
    ResultPoint[] temp1 =
        rectangleDetector.detect();

    ResultPoint[] order = orderCorners(temp1);
    // rotateCorners reorders in place, so order and temp2 refer to the same array.
    ResultPoint[] temp2 =    rotateCorners(order);

    ResultPoint fourthCorner = computeFourthCorner(temp2);
    // The fourth point is overwritten before the null test; a null result still ends detection
    // just below.
    temp2[3] = fourthCorner;

    if (fourthCorner == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Expand the corners outward to cover the full barcode
    ResultPoint[] temp3 = expandCorners(temp2);

    ResultPoint corner0 = temp3[0];
    ResultPoint corner1 = temp3[1];
    ResultPoint corner2 = temp3[2];
    ResultPoint corner3 = temp3[3];

    // Each grid size is the transition count along a side plus one, raised to an even number: 9
    // transitions give 10, while 10 give 11 and then 12.
    int dimensionTop = countTransitions(corner0, corner3) + 1;
    int dimensionRight = countTransitions(corner2, corner3) + 1;

    if ((dimensionTop & 0x01) == 1) {
      dimensionTop += 1;
    }
    if ((dimensionRight & 0x01) == 1) {
      dimensionRight += 1;
    }

    // Use a square grid when both dimensions are close to each other
    if (4 * dimensionTop < 6 * dimensionRight && 4 * dimensionRight < 6 * dimensionTop) {
      // Close means a ratio below 1.5. Sizes 12 and 16 pass (48 < 96 and 64 < 72) and both become
      // 16; sizes 12 and 18 fail, because 72 is not below 72.
      dimensionTop = Math.max(dimensionTop, dimensionRight);
      dimensionRight = dimensionTop;
    }

    // corner0 maps to the grid origin, corner3 to the far end of the first row and corner2 to the
    // opposite corner, so dimensionTop counts modules along corner0–corner3 and dimensionRight
    // along corner3–corner2.
    BitMatrix bits = sampleGrid(image, corner0, corner1, corner2, corner3, dimensionTop,dimensionRight );
    // The reported points are the shifted corners used for sampling, not the detector's raw
    // output.
    return new DetectorResult(bits, new ResultPoint[]{corner0, corner1, corner2, corner3});
  }

}
