/*
 * Immutable pair of a SurfaceEdge and its list of OutConfig entries, handed to a
 * SurfaceProcessorNode as its In input through the two overridden getters. The constructor rejects
 * a null for either field with NullPointerException. Equality, hashing and toString are all
 * derived from these two fields only.
 */
package camera.process;

import java.util.List;

import androidx.camera.core.processing.SurfaceEdge;
import androidx.camera.core.processing.SurfaceProcessorNode;
import androidx.camera.core.processing.util.OutConfig;

final class SurfaceOutputResult extends SurfaceProcessorNode.In {
    private final List<OutConfig> outConfigs;
    private final SurfaceEdge surfaceEdge;

    SurfaceOutputResult(SurfaceEdge surfaceEdge, List<OutConfig> outConfigs) {
        if (surfaceEdge == null) {
            throw new NullPointerException("Null surfaceEdge");
        }
        this.surfaceEdge = surfaceEdge;
        // The list is stored as passed in, with no copy made here, so later changes by the caller
        // show through getOutConfigs.
        if (outConfigs == null) {
            throw new NullPointerException("Null outConfigs");
        }
        this.outConfigs = outConfigs;
    }

    @Override
    public List<OutConfig> getOutConfigs() {
        return this.outConfigs;
    }

    @Override
    public SurfaceEdge getSurfaceEdge() {
        return this.surfaceEdge;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equal to any SurfaceProcessorNode.In whose edge and config list are equal, whatever its
        // class.
        if (!(o instanceof SurfaceProcessorNode.In)) {
            return false;
        }
        SurfaceProcessorNode.In other = (SurfaceProcessorNode.In) o;
        return this.surfaceEdge.equals(other.getSurfaceEdge()) && this.outConfigs.equals(other.getOutConfigs());
    }

    @Override
    public int hashCode() {
        // Multiplies the edge hash, XOR-ed with 1000003, by 1000003, then XORs in the list hash.
        return (((this.surfaceEdge.hashCode() ^ 1000003) * 1000003) ^ this.outConfigs.hashCode());
    }

    @Override
    public String toString() {
        return "In{surfaceEdge=" + this.surfaceEdge + ", outConfigs=" + this.outConfigs + "}";
    }
}
