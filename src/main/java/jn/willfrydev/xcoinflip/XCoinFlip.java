/*
 * Starts a Bukkit coinflip plugin. onEnable first requires a Vault economy provider and records
 * whether PlaceholderAPI is loaded. It then copies the bundled YAML files into the data folder,
 * opens the database and wires the GUIs, the cf command and the listener. Each extra YAML file
 * follows one pattern: a create method copies the resource only if absent and parses it, a reload
 * method reparses it from disk, and a getter reloads lazily while the field is still null.
 */
package jn.willfrydev.xcoinflip;

import java.io.File;

import jn.willfrydev.xcoinflip.commands.CoinflipCommand;
import jn.willfrydev.xcoinflip.database.DatabaseManager;
import jn.willfrydev.xcoinflip.gui.CoinflipGUI;
import jn.willfrydev.xcoinflip.gui.CreateGUI;
import jn.willfrydev.xcoinflip.listeners.CoinflipListener;
import jn.willfrydev.xcoinflip.utils.ColorUtils;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class XCoinFlip extends JavaPlugin {

    /**
     * Stays null when onEnable stops at the Vault check, which is why onDisable tests it before
     * closing.
     */
    private DatabaseManager dbManager;
    private CoinflipGUI guiManager;
    private CreateGUI createGui;

    // Sistema de GUI Centralizado
    private FileConfiguration guiConfig;
    private File guiFile;

    private FileConfiguration createConfig;
    private File createFile;

    private FileConfiguration animationConfig;
    private File animationFile;

    /**
     * Filled only by setupEconomy; stays null when no provider is registered.
     */
    private Economy econ = null;

    // Bandera estática para saber si PlaceholderAPI está disponible
    public static boolean hasPAPI = false;

    @Override
    public void onEnable() {
        // Runs before any file or database work, and the return keeps the rest of onEnable from
        // running on a plugin that was just disabled.
        if (!setupEconomy()) {
            getLogger().severe("¡No se encontró Vault! Deshabilitando plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // --- DETECCIÓN DE PLACEHOLDERAPI ---
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Only ever set to true; without PlaceholderAPI the static keeps its initial false.
            hasPAPI = true;
            getLogger().info("PlaceholderAPI encontrado y activado.");
        }

        // All files are parsed before DatabaseManager and the GUIs are constructed, so the getters
        // already hold loaded files when those objects are built.
        saveDefaultConfig();
        createMessagesConfig();
        createGuiConfig();
        createCreateConfig();
        createAnimationConfig();

        this.dbManager = new DatabaseManager(this);
        // On failure dbManager is still non-null, so onDisable will still call close on it.
        if (!this.dbManager.connect()) {
            getLogger().severe("¡No se pudo abrir la base de datos! Deshabilitando plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.guiManager = new CoinflipGUI(this, dbManager);
        this.createGui = new CreateGUI(this);

        // One handler serves as both executor and tab completer; getCommand returns null if cf is
        // not declared in plugin.yml, and the chained call would then throw.
        CoinflipCommand commandHandler = new CoinflipCommand(this, guiManager);
        getCommand("cf").setExecutor(commandHandler);
        getCommand("cf").setTabCompleter(commandHandler);

        // The listener receives the same CoinflipGUI and CreateGUI instances that the getters
        // return.
        getServer().getPluginManager().registerEvents(new CoinflipListener(this, guiManager, createGui), this);
        // Falls back to the literal prefix when config.yml has no Prefix key; prefix and text are
        // joined before ColorUtils.translate.
        String prefixRaw = getConfig().getString("Prefix", "&e[xCoinFlip] ");
        Component startupMessage = ColorUtils.translate(prefixRaw + "&aPlugin habilitado con Vault, H2 y PAPI listos.");
        getServer().getConsoleSender().sendMessage(startupMessage);

        // Set before Metrics is constructed so the library sees it during construction.
        System.setProperty("bstats.relocatecheck", "false");
        int pluginId = 30065;
        new Metrics(this, pluginId);
    }

    @Override
    public void onDisable() {
        if (dbManager != null) {
            dbManager.close();
        }
    }

    /**
     * Three separate failures return false: Vault not loaded, no Economy service registered, or a
     * registration with a null provider.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    public Economy getEconomy() {
        return econ;
    }

    // --- MÉTODO PARA RECARGAR EL PLUGIN ---
    public void reloadPlugin() {
        reloadConfig();
        reloadMessagesConfig(); // Recarga los mensajes
        reloadGuiConfig(); // Recarga la GUI
        reloadCreateConfig(); // Recarga el menú de creación
        reloadAnimationConfig(); // Recarga la animación
    }

    public CoinflipGUI getGuiManager() {
        return guiManager;
    }

    public CreateGUI getCreateGui() {
        return createGui;
    }

    // --- LÓGICA DE ARCHIVOS GUI ---
    private void createGuiConfig() {
        // The gui folder must exist before saveResource, and passing false never overwrites an
        // existing copy, so edited files survive restarts.
        guiFile = new File(getDataFolder(), "gui/gui.yml");
        if (!guiFile.exists()) {
            guiFile.getParentFile().mkdirs();
            saveResource("gui/gui.yml", false);
        }
        guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    }

    public void reloadGuiConfig() {
        // Lets the reload work even when createGuiConfig never ran, such as after onEnable
        // returned early; a missing file then parses as an empty configuration.
        if (guiFile == null) {
            guiFile = new File(getDataFolder(), "gui/gui.yml");
        }
        guiConfig = YamlConfiguration.loadConfiguration(guiFile);
    }

    private void createCreateConfig() {
        createFile = new File(getDataFolder(), "gui/create.yml");
        if (!createFile.exists()) {
            createFile.getParentFile().mkdirs();
            saveResource("gui/create.yml", false);
        }
        createConfig = YamlConfiguration.loadConfiguration(createFile);
    }

    public void reloadCreateConfig() {
        if (createFile == null) {
            createFile = new File(getDataFolder(), "gui/create.yml");
        }
        createConfig = YamlConfiguration.loadConfiguration(createFile);
    }

    public FileConfiguration getCreateConfig() {
        // A first call made before the file was loaded parses it from disk here instead of
        // returning null.
        if (this.createConfig == null) {
            reloadCreateConfig();
        }
        return this.createConfig;
    }

    public FileConfiguration getGuiConfig() {
        if (this.guiConfig == null) {
            reloadGuiConfig();
        }
        return this.guiConfig;
    }

    // --- LÓGICA DEL ARCHIVO DE ANIMACIÓN (animation.yml) ---
    private void createAnimationConfig() {
        // animation.yml sits directly in the data folder, so the parent created here is the data
        // folder itself.
        animationFile = new File(getDataFolder(), "animation.yml");
        if (!animationFile.exists()) {
            animationFile.getParentFile().mkdirs();
            saveResource("animation.yml", false);
        }
        animationConfig = YamlConfiguration.loadConfiguration(animationFile);
    }

    public void reloadAnimationConfig() {
        if (animationFile == null) {
            animationFile = new File(getDataFolder(), "animation.yml");
        }
        animationConfig = YamlConfiguration.loadConfiguration(animationFile);
    }

    public FileConfiguration getAnimationConfig() {
        if (animationConfig == null) {
            reloadAnimationConfig();
        }
        return animationConfig;
    }
    /**
     * Declared here but used like the other files; createMessagesConfig is the first of the extra
     * files that onEnable loads.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;

    private void createMessagesConfig() {
        messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            messagesFile.getParentFile().mkdirs();
            saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void reloadMessagesConfig() {
        if (messagesFile == null) {
            messagesFile = new File(getDataFolder(), "messages.yml");
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Same lazy fallback as the other getters, so callers never receive a null configuration.
     */
    public FileConfiguration getMessagesConfig() {
        if (messagesConfig == null) {
            reloadMessagesConfig();
        }
        return messagesConfig;
    }
    /**
     * Returns null if onEnable stopped before the database step.
     */
    public DatabaseManager getDbManager() {
        return dbManager;
    }
}
