// Stand-in generator for the app's trained ONNX networks, which can't be had. JDK only: it writes
// the ONNX protobuf bytes itself (ONNX IR 7, opset 13) as plain networks that the real onnxruntime
// runs. Run from the project root (default folder src/main/assets):
//   java stubs/networks/StandInNetworks.java [ASSETS_DIR]
// It writes:
//   lines_lite.onnx, lines_lite8.onnx, lines_full.onnx, lines_full8.onnx (one and the same network):
//     input "rgb" float [1,3,768,768], R, G, B planes of 0..255; output "mask" uint8 [1,10,768,768],
//     255 where a colour rule holds and 0 elsewhere:
//       channel 1 relief, brown:      100 < R < 230, 30 < R-G <= 100, G-B > 20
//       channel 5 water, blue:        B > 127, B-R > 63, B-G > 15, G >= R
//       channel 6 fence, black:       max(R,G,B) < 64
//       channel 7 control ring, red or magenta: R > 150, R-G > 100
//       channels 0, 2, 3, 4, 8, 9:    always 0
//   ocr_rec.onnx: input "x" float [1,3,48,W] (W dynamic, -1..1); output "softmax" float [1,T,12] with
//     T = floor(W/8), classes blank, 0..9, space; every step scores blank 0.989 and the rest 0.001,
//     so it reads no digit. Model metadata "character" = the digits 0..9, one a line.
package stubs.networks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StandInNetworks {
    // ONNX TensorProto.DataType and AttributeProto.AttributeType values
    static final int FLOAT = 1, UINT8 = 2, INT64 = 7;
    static final int ATTR_INT = 2, ATTR_INTS = 7;

    /** Protobuf writer: just the wire types ONNX needs (varint, length-delimited). */
    static class Pb {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void raw(long v) {
            while ((v & ~0x7FL) != 0) { out.write((int) (v & 0x7F) | 0x80); v >>>= 7; }
            out.write((int) v);
        }
        Pb varint(int field, long v) { raw((long) field << 3); raw(v); return this; }
        Pb bytes(int field, byte[] b) { raw((long) field << 3 | 2); raw(b.length); out.write(b, 0, b.length); return this; }
        Pb str(int field, String s) { return bytes(field, s.getBytes(StandardCharsets.UTF_8)); }
        Pb msg(int field, Pb m) { return bytes(field, m.out.toByteArray()); }
        byte[] done() { return out.toByteArray(); }
    }

    /** Graph being built: nodes, initializers, inputs, outputs. */
    static class Graph {
        final List<Pb> nodes = new ArrayList<>(), inits = new ArrayList<>(), ins = new ArrayList<>(), outs = new ArrayList<>();
        int n;

        /** Adds a node; attrs are AttributeProto messages from attrInt/attrInts. */
        String[] op(String type, String[] inputs, int nOut, Pb... attrs) {
            Pb node = new Pb();
            for (String i : inputs) node.str(1, i);
            String[] o = new String[nOut];
            for (int k = 0; k < nOut; k++) { o[k] = type.toLowerCase() + "_" + n + (nOut > 1 ? "_" + k : ""); node.str(2, o[k]); }
            node.str(3, type + "_" + n++).str(4, type);
            for (Pb a : attrs) node.msg(5, a);
            nodes.add(node);
            return o;
        }
        String op1(String type, Pb[] attrs, String... inputs) { return op(type, inputs, 1, attrs)[0]; }
        String op1(String type, String... inputs) { return op(type, inputs, 1)[0]; }

        String floatConst(String name, float... v) {
            ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (float f : v) b.putFloat(f);
            Pb t = new Pb();
            if (v.length != 1) t.varint(1, v.length); // one value is a scalar, more a 1-D tensor
            inits.add(t.varint(2, FLOAT).str(8, name).bytes(9, b.array()));
            return name;
        }
        String longConst(String name, long... v) {
            ByteBuffer b = ByteBuffer.allocate(8 * v.length).order(ByteOrder.LITTLE_ENDIAN);
            for (long l : v) b.putLong(l);
            inits.add(new Pb().varint(1, v.length).varint(2, INT64).str(8, name).bytes(9, b.array()));
            return name;
        }
        /** dims: Long for a fixed size, String for a named dynamic one. */
        static Pb valueInfo(String name, int elemType, Object... dims) {
            Pb shape = new Pb();
            for (Object d : dims)
                shape.msg(1, d instanceof String ? new Pb().str(2, (String) d) : new Pb().varint(1, ((Number) d).longValue()));
            Pb tensor = new Pb().varint(1, elemType).msg(2, shape);
            return new Pb().str(1, name).msg(2, new Pb().msg(1, tensor));
        }
        void input(String name, int elemType, Object... dims) { ins.add(valueInfo(name, elemType, dims)); }
        void output(String name, int elemType, Object... dims) { outs.add(valueInfo(name, elemType, dims)); }

        /** ModelProto bytes: IR 7, default domain at opset 13, optional metadata key/value pairs. */
        byte[] model(String graphName, String doc, String... meta) {
            Pb g = new Pb();
            for (Pb x : nodes) g.msg(1, x);
            g.str(2, graphName);
            for (Pb x : inits) g.msg(5, x);
            g.str(10, doc);
            for (Pb x : ins) g.msg(11, x);
            for (Pb x : outs) g.msg(12, x);
            Pb m = new Pb().varint(1, 7).str(2, "telnenix stand-in generator").str(3, "1")
                .str(6, doc).msg(7, g).msg(8, new Pb().str(1, "").varint(2, 13));
            for (int i = 0; i + 1 < meta.length; i += 2) m.msg(14, new Pb().str(1, meta[i]).str(2, meta[i + 1]));
            return m.done();
        }
    }

    static Pb attrInt(String name, long v) { return new Pb().str(1, name).varint(3, v).varint(20, ATTR_INT); }
    static Pb attrInts(String name, long... v) {
        Pb a = new Pb().str(1, name);
        for (long l : v) a.varint(8, l);
        return a.varint(20, ATTR_INTS);
    }

    /** The line network stand-in: per-pixel colour rules into 10 uint8 channels. */
    static byte[] lines() {
        Graph g = new Graph();
        g.input("rgb", FLOAT, 1L, 3L, 768L, 768L);
        String[] rgb = g.op("Split", new String[]{"rgb"}, 3, attrInt("axis", 1));
        String r = rgb[0], gr = rgb[1], b = rgb[2];
        String k15 = g.floatConst("k15", 15), k20 = g.floatConst("k20", 20), k30 = g.floatConst("k30", 30);
        String k63 = g.floatConst("k63", 63), k64 = g.floatConst("k64", 64), k100 = g.floatConst("k100", 100);
        String k127 = g.floatConst("k127", 127), k150 = g.floatConst("k150", 150), k230 = g.floatConst("k230", 230);
        String k255 = g.floatConst("k255", 255);
        String rMinusG = g.op1("Sub", r, gr);
        String redOrMagentaGap = g.op1("Greater", rMinusG, k100);
        // channel 5 water: B > 127, B-R > 63, B-G > 15, G >= R
        String water = g.op1("And",
            g.op1("And", g.op1("Greater", b, k127), g.op1("Greater", g.op1("Sub", b, r), k63)),
            g.op1("And", g.op1("Greater", g.op1("Sub", b, gr), k15), g.op1("Not", g.op1("Less", gr, r))));
        // channel 6 fence: max(R,G,B) < 64
        String black = g.op1("Less", g.op1("Max", r, gr, b), k64);
        // channel 7 control ring: R > 150, R-G > 100
        String ring = g.op1("And", g.op1("Greater", r, k150), redOrMagentaGap);
        // channel 1 relief: 100 < R < 230, 30 < R-G <= 100, G-B > 20
        String brown = g.op1("And",
            g.op1("And", g.op1("Greater", r, k100), g.op1("Less", r, k230)),
            g.op1("And", g.op1("And", g.op1("Greater", rMinusG, k30), g.op1("Not", redOrMagentaGap)),
                g.op1("Greater", g.op1("Sub", gr, b), k20)));
        String never = g.op1("Less", r, r); // always false: the channels the stand-in never sets
        String all = g.op1("Concat", new Pb[]{attrInt("axis", 1)},
            never, brown, never, never, never, water, black, ring, never, never);
        String scaled = g.op1("Mul", g.op1("Cast", new Pb[]{attrInt("to", FLOAT)}, all), k255);
        g.nodes.add(new Pb().str(1, scaled).str(2, "mask").str(3, "Cast_out").str(4, "Cast").msg(5, attrInt("to", UINT8)));
        g.output("mask", UINT8, 1L, 10L, 768L, 768L);
        return g.model("lines_stand_in",
            "Stand-in for the trained line network: 255 where a plain colour rule holds (ch1 brown, ch5 blue, ch6 black, ch7 red/magenta).");
    }

    /** The OCR recogniser stand-in: T = floor(W/8) steps, blank always wins. */
    static byte[] ocr() {
        Graph g = new Graph();
        g.input("x", FLOAT, 1L, 3L, 48L, "W");
        String pooled = g.op1("AveragePool", new Pb[]{attrInts("kernel_shape", 48, 8), attrInts("strides", 48, 8)}, "x");
        String perStep = g.op1("ReduceMean", new Pb[]{attrInts("axes", 1, 2), attrInt("keepdims", 0)}, pooled); // [1,T]
        String zero = g.op1("Mul", perStep, g.floatConst("k0", 0));
        String col = g.op1("Unsqueeze", zero, g.longConst("axis2", 2)); // [1,T,1]
        float[] probs = new float[12];
        java.util.Arrays.fill(probs, 0.001f);
        probs[0] = 0.989f; // blank
        String o = g.op1("Add", col, g.floatConst("scores", probs));
        g.nodes.add(new Pb().str(1, o).str(2, "softmax").str(3, "Identity_out").str(4, "Identity"));
        g.output("softmax", FLOAT, 1L, "T", 12L);
        return g.model("ocr_rec_stand_in", "Stand-in for the digit recogniser: classes blank, 0..9, space; blank always wins.",
            "character", "0\n1\n2\n3\n4\n5\n6\n7\n8\n9");
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "src/main/assets");
        Files.createDirectories(dir);
        byte[] lines = lines();
        for (String name : new String[]{"lines_lite.onnx", "lines_lite8.onnx", "lines_full.onnx", "lines_full8.onnx"})
            Files.write(dir.resolve(name), lines);
        Files.write(dir.resolve("ocr_rec.onnx"), ocr());
        System.out.println("wrote stand-in networks to " + dir.toAbsolutePath());
    }
}
