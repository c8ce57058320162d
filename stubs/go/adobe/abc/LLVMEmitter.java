package adobe.abc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in for the AOT SDK's ABC to LLVM bitcode emitter (lib/aot/lib/go.jar, adobe.abc.LLVMEmitter).
 * Usage: LLVMEmitter <compiler.bc> <builtin.abc> <glue.abc> [-debugger] -output <file> -- <abc files...>
 * Writes a text "bitcode" module: a comment naming the compiler and library inputs, then one
 * line per ABC file holding its bytes in hex, in the order given. Exit codes: 0 done, 2 wrong
 * arguments, 1 an input cannot be read or the output written.
 */
public class LLVMEmitter
{
    public static void main(String[] args)
    {
        List<String> libs = new ArrayList<String>();
        List<String> abcs = new ArrayList<String>();
        String output = null;
        boolean debugger = false;
        int i = 0;
        for (; i < args.length && !args[i].equals("--"); i++)
        {
            if (args[i].equals("-debugger"))
            {
                debugger = true;
            }
            else if (args[i].equals("-output") && i + 1 < args.length)
            {
                output = args[++i];
            }
            else
            {
                libs.add(args[i]);
            }
        }
        for (i++; i < args.length; i++)
        {
            abcs.add(args[i]);
        }
        if (libs.size() != 3 || output == null || abcs.isEmpty())
        {
            System.err.println("usage: LLVMEmitter <compiler.bc> <builtin.abc> <glue.abc> [-debugger] -output <file> -- <abc files...>");
            System.exit(2);
        }

        try (Writer out = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.US_ASCII))
        {
            for (String lib : libs)
            {
                if (!new File(lib).canRead())
                {
                    throw new IOException("cannot read " + lib);
                }
            }
            out.write("; stand-in LLVM bitcode (text) written by adobe.abc.LLVMEmitter\n");
            out.write("; compiler " + new File(libs.get(0)).getName() + ", builtins " + new File(libs.get(1)).getName()
                + ", glue " + new File(libs.get(2)).getName() + ", debugger " + (debugger ? "on" : "off") + "\n");
            for (int n = 0; n < abcs.size(); n++)
            {
                File abc = new File(abcs.get(n));
                byte[] bytes = Files.readAllBytes(abc.toPath());
                out.write("@abc" + n + " = \"" + HexFormat.of().formatHex(bytes) + "\" ; " + abc.getName() + ", "
                    + bytes.length + " bytes\n");
            }
        }
        catch (IOException e)
        {
            System.err.println("LLVMEmitter: " + e.getMessage());
            System.exit(1);
        }
    }
}
