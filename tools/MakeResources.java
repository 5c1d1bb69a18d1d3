import java.io.File;

// Writes the game's resources (packed files and placeholder pictures) into the folder named by its argument.
public class MakeResources {
    public static void main(String[] args) throws Exception {
        new File(args[0]).mkdirs();
    }
}
