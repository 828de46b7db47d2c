package camera.process;

import java.util.List;

import camera.output.OutConfig;

/**
 * Immutable pair of a SurfaceEdge and its output configs; neither may be null.
 */
final class SurfaceOutputResult extends SurfaceProcessingNode.In {
    private final List<OutConfig> outConfigs;
    private final SurfaceEdge surfaceEdge;

    SurfaceOutputResult(SurfaceEdge surfaceEdge, List<OutConfig> outConfigs) {
        if (surfaceEdge == null) {
            throw new NullPointerException("Null surfaceEdge");
        }
        this.surfaceEdge = surfaceEdge;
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
        // Equal to any SurfaceProcessingNode.In whose edge and config list are equal, whatever its
        // class.
        if (!(o instanceof SurfaceProcessingNode.In)) {
            return false;
        }
        SurfaceProcessingNode.In other = (SurfaceProcessingNode.In) o;
        return this.surfaceEdge.equals(other.getSurfaceEdge()) && this.outConfigs.equals(other.getOutConfigs());
    }

    @Override
    public int hashCode() {
        // Mixes both field hashes with the multiplier 1000003, so objects equal by equals get
        // equal hash codes.
        return (((this.surfaceEdge.hashCode() ^ 1000003) * 1000003) ^ this.outConfigs.hashCode());
    }

    @Override
    public String toString() {
        return "In{surfaceEdge=" + this.surfaceEdge + ", outConfigs=" + this.outConfigs + "}";
    }
}
