/*
 * Carries a detected Aztec symbol's sampled bit grid and corner points through DetectorResult,
 * together with layout facts read during detection: whether the symbol is compact, and its counts
 * of data blocks, layers and codewords. Every value is fixed at construction and only read back
 * through getters.
 */
package app.aztec;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

public final class AztecDetectionResult extends DetectorResult {

  private final boolean compact;
  private final int nbDatablocks;
  private final int nbLayers;
  private final int nbCodewords;

  public AztecDetectionResult(BitMatrix bits, ResultPoint[] points,
                              boolean compact, int nbDatablocks, int nbLayers, int nbCodewords) {
    super(bits, points);
    this.compact = compact;
    this.nbDatablocks = nbDatablocks;
    this.nbLayers = nbLayers;
    this.nbCodewords = nbCodewords;
  }

  public int getNbLayers() {
    return nbLayers;
  }

  public int getNbDatablocks() {
    return nbDatablocks;
  }

  public boolean isCompact() {
    return compact;
  }
  public int getNbCodewords() {
    return nbCodewords;
  }

}
