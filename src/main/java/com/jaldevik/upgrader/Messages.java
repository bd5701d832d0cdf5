package com.jaldevik.upgrader;

import com.jaldevik.upgrader.data.SafeYaml;
import com.jaldevik.upgrader.i18n.DataMessages;
import com.jaldevik.upgrader.i18n.FlowMessages;
import com.jaldevik.upgrader.i18n.IntegrationMessages;
import com.jaldevik.upgrader.i18n.LuckMessages;
import com.jaldevik.upgrader.i18n.RecoveryMessages;
import com.jaldevik.upgrader.i18n.RulesMessages;
import com.jaldevik.upgrader.i18n.SafetyMessages;
import com.jaldevik.upgrader.i18n.TargetMessages;
import com.jaldevik.upgrader.i18n.UxMessages;
import com.jaldevik.upgrader.i18n.ValuesMessages;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class Messages {
    private static final char LANG_PATH_SEPARATOR = '\u0001';

    private static final Map<String, String> ES = new HashMap<>();
    private static final Map<String, String> EN = new HashMap<>();

    static {
        ES.put("prefix", "&b[Upgrader] &r");
        ES.put("only-players", "&cSolo jugadores.");
        ES.put("no-permission", "&cNo tienes permiso.");
        ES.put("reloaded", "&aUpgrader recargado.");
        ES.put("usage", "&eUso: &f/up&7, &f/up buscar <texto>&7, &f/up top&7. Lista completa: &f/up help");
        ES.put("status-header", "&bEstado de Upgrader");
        ES.put("status-version", "&7Version: &f{version} &7| Idioma: &f{language}");
        ES.put("status-services", "&7API: &f{api} &7| Telemetria: &f{telemetry} &7| Proteccion: &f{protection}");
        ES.put("status-items", "&7Items disponibles: &f{items}");
        ES.put("loss-protected", "&eProteccion activada tras &f{losses} &ederrotas consecutivas. Tu apuesta ha sido devuelta.");
        ES.put("ranking-header", "&6Ranking semanal de Upgrader &7({season})");
        ES.put("ranking-row", "&e#{rank} &f{player} &7- victorias: &a{wins} &7| intentos: &f{attempts} &7| mejor: &f{best}");
        ES.put("ranking-empty", "&7Todavia no hay datos en esta temporada.");
        ES.put("item-given", "&aEntregados &f{amount}&a objeto(s) Upgrader a &f{player}&a.");
        ES.put("item-received", "&aHas recibido &f{amount}&a objeto(s) Upgrader.");
        ES.put("give-usage", "&eUso: &f/up give [jugador] [cantidad]&e (la cantidad va de 1 a {max}).");
        ES.put("player-not-found", "&cJugador no encontrado o desconectado: &f{player}&c.");
        ES.put("invalid-amount", "&cCantidad no valida: &f{amount}&c. Usa un numero entre 1 y {max}.");
        ES.put("unknown-subcommand", "&cSubcomando desconocido: &f{input}&c. Quizas quisiste decir &f/up {suggestion}&c.");
        ES.put("unknown-subcommand-plain", "&cSubcomando desconocido: &f{input}&c.");
        ES.put("help-header", "&bComandos de Upgrader:");
        ES.put("help-open", "&f/up &7- abre el Upgrader.");
        ES.put("help-search", "&f/up buscar <texto> &7- abre el selector filtrado.");
        ES.put("help-value", "&f/up value <objeto> [cantidad] &7- muestra el valor de un objeto y de donde sale.");
        ES.put("help-claim", "&f/up claim &7- recoge los objetos pendientes de entregar.");
        ES.put("help-top", "&f/up top [last] &7- ranking semanal (last = semana anterior).");
        ES.put("help-stats", "&f/up stats &7- estadisticas globales.");
        ES.put("help-status", "&f/up status &7- diagnostico del plugin.");
        ES.put("help-admin", "&f/up admin [buscar <texto>] &7- menu de administracion.");
        ES.put("help-give", "&f/up give [jugador] [cantidad] &7- da el objeto Upgrader.");
        ES.put("help-reload", "&f/up reload &7- recarga configuracion, idiomas y datos.");
        ES.put("help-lang", "&f/up lang export <es|en> [codigo] &7- exporta un idioma a lang/ para editarlo.");
        ES.put("help-help", "&f/up help &7- esta lista.");
        ES.put("lang-usage", "&eUso: &f/up lang export <es|en> [codigo]&e. Ej.: &f/up lang export en pt&e crea lang/pt.yml en ingles para traducir.");
        ES.put("lang-current", "&7Idioma actual: &f{language}&7. Ficheros en lang/: &f{files}");
        ES.put("lang-none", "ninguno");
        ES.put("lang-invalid-code", "&cCodigo de idioma no valido: &f{code}&c. Usa letras como pt, fr o pt_br.");
        ES.put("lang-exported", "&aIdioma &f{source}&a exportado a &f{file}&a ({count} textos). Editalo y usa &f/up reload&a.");
        ES.put("lang-merged", "&a{file} ya existia: se anadieron &f{count}&a textos nuevos al final; lo demas no se toco.");
        ES.put("lang-up-to-date", "&a{file} ya existe y tiene todos los textos; no se cambio nada.");
        ES.put("lang-export-failed", "&cNo se pudo escribir {file}: {error}");
        ES.put("admin-config-not-saved", "&eCambio aplicado, pero config.yml tiene errores y no se pudo guardar. Mira la consola.");
        ES.put("gui.admin-click-mode", "&6Modo de clic: &f{mode}");
        ES.put("gui.admin-click-mode-lore-1", "&7Click: cambiar de modo.");
        ES.put("gui.admin-click-mode-lore-2", "&7Util en Bedrock/movil, donde no hay clic derecho.");
        ES.put("gui.admin-click-mode-normal", "normal (izquierdo/derecho/medio)");
        ES.put("gui.admin-click-mode-allow", "permitir");
        ES.put("gui.admin-click-mode-block", "bloquear");
        ES.put("gui.admin-click-mode-reset", "quitar regla");
        ES.put("gui.admin-click-mode-action", "&eClick: {mode}.");
        ES.put("admin-language-updated", "&aIdioma global actualizado.");
        ES.put("admin-fireworks-updated", "&aCohetes de victoria actualizados.");
        ES.put("admin-sounds-updated", "&aSonidos actualizados.");
        ES.put("admin-particles-updated", "&aParticulas actualizadas.");
        ES.put("user-fireworks-updated", "&aTus cohetes de victoria ahora estan {status}&a.");
        ES.put("user-particles-updated", "&aTus particulas del Upgrader ahora estan {status}&a.");
        ES.put("cosmetic-selected", "&a{type} seleccionado: &f{name}&a.");
        ES.put("cosmetic-unlocked", "&dDesbloqueaste {type}: &f{name}&d.");
        ES.put("cosmetic-locked", "&cEse cosmetico aun esta bloqueado.");
        ES.put("luck-boost-used", "&aUsaste una carga de suerte. Nueva probabilidad: &f{chance}%&a.");
        ES.put("luck-boost-earned", "&dGanaste &f{amount}&d carga(s) de suerte. Total: &f{total}&d.");
        ES.put("luck-boost-bought", "&aCompraste una carga de suerte. Total: &f{amount}&a.");
        ES.put("luck-boost-no-money", "&cNecesitas &f{cost}x {item}&c para comprar una carga.");
        ES.put("cosmetic-type-particle", "particula");
        ES.put("cosmetic-type-firework", "cohete");
        ES.put("cosmetic-particle-happy", "Aldeano feliz");
        ES.put("cosmetic-particle-spark", "Chispas");
        ES.put("cosmetic-particle-aura", "Aura del End");
        ES.put("cosmetic-particle-flame", "Llama");
        ES.put("cosmetic-particle-soul", "Fuego de almas");
        ES.put("cosmetic-particle-legendary", "Legendaria");
        ES.put("cosmetic-firework-aqua", "Aqua");
        ES.put("cosmetic-firework-lime", "Lima");
        ES.put("cosmetic-firework-star", "Estrella");
        ES.put("cosmetic-firework-burst", "Explosion");
        ES.put("cosmetic-firework-royal", "Real");
        ES.put("cosmetic-firework-galaxy", "Galaxia");
        ES.put("rare-win-broadcast", "&d[Upgrader] &f{player} &dconsiguio &f{amount}x {item} &dcon solo &f{probability}% &dde probabilidad!");
        ES.put("admin-empty-hand", "&eTen un item en la mano principal primero.");
        ES.put("admin-item-allowed", "&a{item} ahora esta permitido en el Upgrader.");
        ES.put("admin-item-blocked", "&c{item} ahora esta bloqueado en el Upgrader.");
        ES.put("admin-item-reset", "&e{item} volvio a la regla por defecto.");
        ES.put("admin-whitelist-enabled", "&aLista blanca activada. Solo funcionaran los items permitidos.");
        ES.put("admin-whitelist-disabled", "&eLista blanca desactivada. Ahora se permite todo salvo bloqueados.");
        ES.put("admin-search-help", "&eUsa &f/up admin buscar <texto>&e para buscar items.");
        ES.put("input-needed", "&eColoca un objeto de entrada primero.");
        ES.put("target-needed", "&eSelecciona el objeto objetivo primero.");
        ES.put("same-item", "&eSi usas el mismo item, el premio debe ser mayor que la entrada.");
        ES.put("same-item-min", "&eMismo item detectado. Premio ajustado a &f{amount}&e.");
        ES.put("same-item-full", "&cNo puedes mejorar el mismo item con un stack completo; no cabe un premio mayor.");
        ES.put("blocked-input", "&cEse objeto no puede usarse en el Upgrader.");
        ES.put("cooldown", "&eEspera {seconds}s antes de intentarlo otra vez.");
        ES.put("chance-too-low", "&cLa probabilidad es demasiado baja (minimo {min}%). Apuesta mas valor o pide menos cantidad.");
        ES.put("attempt-in-progress", "&eTu intento anterior aun se esta resolviendo. Espera unos segundos.");
        ES.put("attempt-refunded-shutdown", "&eEl servidor se reinicio durante tu intento: tu apuesta ha sido devuelta.");
        ES.put("pending-delivered", "&aHas recibido &f{amount}&a objeto(s) pendientes del Upgrader.");
        ES.put("gui.chance-too-low", "&cProbabilidad por debajo del minimo ({min}%)");
        ES.put("gui.chance-too-low-hint", "&7Apuesta mas valor o baja la cantidad del premio.");
        ES.put("success", "&aGanaste: &f{amount}x {item}&a. Probabilidad: &f{probability}%");
        ES.put("fail", "&cFallaste. Probabilidad: &f{probability}%");
        ES.put("inventory-full", "&eTu inventario estaba lleno; deje algunos items en el suelo.");
        ES.put("selector-help", "&7Usa &f/up buscar <texto>&7 para filtrar la lista.");
        ES.put("gui.main-title", "&8Upgrader");
        ES.put("gui.selector-title", "&8Elegir objetivo");
        ES.put("gui.roulette-title", "&8Ruleta Upgrader");
        ES.put("gui.slots-title", "&8Slots Upgrader");
        ES.put("gui.header-name", "&6Upgrader");
        ES.put("gui.header-1", "&7Coloca un objeto, elige objetivo");
        ES.put("gui.header-2", "&7y pulsa intentar para jugar.");
        ES.put("gui.input-name", "&aEntrada");
        ES.put("gui.input-1", "&7Pon los items a sacrificar");
        ES.put("gui.input-2", "&7en los espacios de apuesta.");
        ES.put("gui.multi-input", "&7Puedes apostar varios stacks distintos.");
        ES.put("gui.select-target", "&bElegir objetivo");
        ES.put("gui.no-target", "&7Objetivo sin elegir");
        ES.put("gui.no-target-lore", "&7Haz click en la brujula.");
        ES.put("gui.target-selected", "&7Objetivo seleccionado.");
        ES.put("gui.amount-minus", "&c- Cantidad");
        ES.put("gui.amount-plus", "&a+ Cantidad");
        ES.put("gui.amount-name", "&eCantidad: &f{amount}");
        ES.put("gui.amount-prize", "&7Premio elegido: &f{amount} item(s)");
        ES.put("gui.amount-max", "&7Maximo: &f{amount}");
        ES.put("gui.click-one", "&7Click: 1");
        ES.put("gui.right-click-ten", "&7Click derecho: 10");
        ES.put("gui.try-name", "&aINTENTAR");
        ES.put("gui.try-slots-name", "&bINTENTAR SLOTS");
        ES.put("gui.try-missing", "&7Necesitas entrada y objetivo.");
        ES.put("gui.user-fireworks", "&dMis cohetes");
        ES.put("gui.user-fireworks-status", "&7Estado personal: &f{status}");
        ES.put("gui.user-fireworks-enable", "&7Click para activarlos para ti.");
        ES.put("gui.user-fireworks-disable", "&7Click para apagarlos para ti.");
        ES.put("gui.user-particles", "&aMis particulas");
        ES.put("gui.user-particles-status", "&7Estado personal: &f{status}");
        ES.put("gui.user-particles-enable", "&7Click para activarlas para ti.");
        ES.put("gui.user-particles-disable", "&7Click para apagarlas para ti.");
        ES.put("gui.cosmetic-current", "&7Estilo: &f{name}");
        ES.put("gui.cosmetic-left-click", "&7Click izquierdo: cambiar estilo.");
        ES.put("gui.cosmetic-right-enable", "&7Click derecho: activar.");
        ES.put("gui.cosmetic-right-disable", "&7Click derecho: apagar.");
        ES.put("gui.cosmetic-next-unlock", "&8Siguiente: {name} &7({wins}/{required} victorias {risk})");
        ES.put("gui.cosmetic-all-unlocked", "&dTodos los estilos desbloqueados.");
        ES.put("gui.profile", "&bPerfil");
        ES.put("gui.profile-title", "&8Perfil Upgrader");
        ES.put("gui.profile-lore-1", "&7Tus estadisticas, cosmeticos");
        ES.put("gui.profile-lore-2", "&7y cargas de suerte.");
        ES.put("gui.profile-owner", "&7Jugador: &f{player}");
        ES.put("gui.profile-click-main", "&7Gestiona tu progreso.");
        ES.put("gui.profile-stats", "&eEstadisticas");
        ES.put("gui.profile-attempts", "&7Intentos: &f{amount}");
        ES.put("gui.profile-wins", "&aGanadas: &f{amount}");
        ES.put("gui.profile-losses", "&cPerdidas: &f{amount}");
        ES.put("gui.profile-winrate", "&7Ratio: &f{value}%");
        ES.put("gui.profile-open-cosmetics", "&7Click para ver disponibles y bloqueados.");
        ES.put("gui.history", "&eHistorial");
        ES.put("gui.history-title", "&8Historial Upgrader");
        ES.put("gui.history-lore-1", "&7Tus ultimos intentos.");
        ES.put("gui.history-lore-2", "&7Mira apuesta, premio y probabilidad.");
        ES.put("gui.history-win", "&aVictoria");
        ES.put("gui.history-loss", "&cDerrota");
        ES.put("gui.history-input", "&7Apuesta: &f{input}");
        ES.put("gui.history-output", "&7Premio: &f{output}");
        ES.put("gui.history-when", "&8{time}");
        ES.put("gui.history-empty", "&7Sin historial");
        ES.put("gui.history-empty-lore", "&8Haz un intento para verlo aqui.");
        ES.put("gui.season", "&6Temporada");
        ES.put("gui.season-title", "&8Temporada Upgrader");
        ES.put("gui.season-current", "&7Actual: &f{season}");
        ES.put("gui.season-lore", "&7Ranking semanal de Upgrader.");
        ES.put("gui.season-rank", "&6#{rank} &f{player}");
        ES.put("gui.season-best", "&7Mejor premio: &f{best}");
        ES.put("gui.season-empty", "&7Sin ranking");
        ES.put("gui.season-empty-lore", "&8Todavia no hay intentos esta temporada.");
        ES.put("gui.particles-title", "&8Particulas");
        ES.put("gui.fireworks-title", "&8Cohetes");
        ES.put("gui.cosmetic-menu-help", "&7Click para seleccionar. Los grises estan bloqueados.");
        ES.put("gui.cosmetic-selected", "&aSeleccionado.");
        ES.put("gui.cosmetic-click-select", "&7Click para seleccionar.");
        ES.put("gui.cosmetic-locked", "&cBloqueado: &f{wins}/{required}&c victorias {risk}.");
        ES.put("gui.luck-boost", "&aBoost de suerte");
        ES.put("gui.luck-boosts", "&7Cargas de suerte: &f{amount}");
        ES.put("gui.luck-boost-effect", "&7Siguiente intento: hasta &f+18%&7 relativo, max &f+3%&7 plano.");
        ES.put("gui.luck-boost-cost", "&7Click: comprar por &f{cost} esmeraldas&7.");
        ES.put("gui.luck-boost-earn", "&8Ganas cargas cada 8 victorias o 5 fallos.");
        ES.put("gui.luck-boost-preview", "&aBoost listo: &f{amount}&a carga(s).");
        ES.put("gui.luck-boost-empty-preview", "&8Sin boost de suerte activo.");
        ES.put("gui.chance", "&7Probabilidad: &f{value}%");
        ES.put("gui.bet", "&7Apuesta: &f{amount}x {item}");
        ES.put("gui.bet-multi", "&7Apuesta: &f{summary}");
        ES.put("gui.prize", "&7Premio: &f{amount}x {item}");
        ES.put("gui.preview-title", "&bVista previa");
        ES.put("gui.input-value", "&7Valor entrada: &f{value}");
        ES.put("gui.output-value", "&7Valor salida: &f{value}");
        ES.put("gui.value-summary", "&7Valores: &f{input}&7 -> &f{output}");
        ES.put("gui.value-delta", "&7Diferencia: &f{delta}");
        ES.put("gui.enchant-bonus", "&7Encantamientos: &a+{value}");
        ES.put("gui.durability-factor", "&7Durabilidad: &f{value}%");
        ES.put("gui.preview-risk", "&7Riesgo: {risk}");
        ES.put("gui.preview-note", "&8Si falla, pierdes la entrada.");
        ES.put("gui.risk-low", "&aBajo");
        ES.put("gui.risk-medium", "&eMedio");
        ES.put("gui.risk-high", "&6Alto");
        ES.put("gui.risk-extreme", "&cExtremo");
        ES.put("gui.difficulty", "&7Dificultad: &f{value}");
        ES.put("gui.value", "&7Valor: &f{value}");
        ES.put("gui.choose", "&aClick para elegir.");
        ES.put("gui.prev", "&ePagina anterior");
        ES.put("gui.next", "&ePagina siguiente");
        ES.put("gui.page", "&7Pagina {page}/{pages}");
        ES.put("gui.search", "&bBuscar");
        ES.put("gui.categories-title", "&8Categorias");
        ES.put("gui.category-name", "&bCategoria: &f{category}");
        ES.put("gui.category-current", "&7Actual: &f{category}");
        ES.put("gui.category-open", "&7Click para ver categorias.");
        ES.put("gui.category-pick", "&7Elige una categoria para filtrar.");
        ES.put("gui.category-count", "&7Items: &f{count}");
        ES.put("gui.category-selected", "&aCategoria activa.");
        ES.put("gui.category-click", "&7Click para abrir.");
        ES.put("gui.category-all", "Todos los items");
        ES.put("gui.category-blocks", "Todos los bloques");
        ES.put("gui.category-building", "Construccion");
        ES.put("gui.category-ores", "Minerales");
        ES.put("gui.category-combat", "Combate");
        ES.put("gui.category-armor", "Armaduras");
        ES.put("gui.category-weapons", "Armas");
        ES.put("gui.category-tools", "Herramientas");
        ES.put("gui.category-redstone", "Redstone");
        ES.put("gui.category-farming", "Cultivos");
        ES.put("gui.category-rare", "Raros");
        ES.put("gui.category-food", "Comida");
        ES.put("gui.category-enchanted_books", "Libros encantados");
        ES.put("gui.category-potions", "Pociones especiales");
        ES.put("gui.special-random-title", "Aleatorio: {item}");
        ES.put("gui.special-random-book", "&7Puede salir en cualquier nivel.");
        ES.put("gui.special-exact-book", "&7Libro y nivel exactos.");
        ES.put("gui.special-level-range", "&7Niveles: &f{min} - {max}");
        ES.put("gui.special-level", "&7Nivel: &f{level}");
        ES.put("gui.special-variants-title", "&8Posibles variantes:");
        ES.put("gui.special-variant-chance", "&7- &f{variant}&7: &f{chance}%");
        ES.put("gui.special-better-chance", "&aMas probabilidad, premio variable.");
        ES.put("gui.special-specific-chance", "&eMas preciso, probabilidad ajustada.");
        ES.put("gui.special-random-potion", "&7Puede salir cualquier variante de esa familia.");
        ES.put("gui.special-exact-potion", "&7Pocion y variante exactas.");
        ES.put("gui.special-potion-family", "&7Familia: &f{family}");
        ES.put("gui.special-potion-variant", "&7Variante: &f{variant}");
        ES.put("gui.back", "&cVolver");
        ES.put("gui.back-lore", "&7Regresa al Upgrader.");
        ES.put("gui.processing", "&cProcesando...");
        ES.put("gui.processing-lore", "&7Calculando resultado.");
        ES.put("gui.spinning", "&6Girando...");
        ES.put("gui.animation-note", "&7La animacion no decide el resultado.");
        ES.put("gui.roulette-header-1", "&7Resultado calculado antes de girar.");
        ES.put("gui.slots-header", "&6Slots Upgrader");
        ES.put("gui.slots-header-1", "&7Alinea 3 objetos, misma probabilidad.");
        ES.put("gui.slots-line", "&7La linea central decide.");
        ES.put("gui.center-decides", "&7La casilla central decide lo que ves.");
        ES.put("gui.final-strip", "&7Resultado final congelado.");
        ES.put("gui.success-pane", "&aEXITO");
        ES.put("gui.fail-pane", "&cFALLO");
        ES.put("gui.input-consumed", "&7Entrada consumida: &f{amount}x");
        ES.put("gui.input-more", "&8+{amount} apuesta(s) mas.");
        ES.put("gui.target-amount", "&7Objetivo: &f{amount}x");
        ES.put("gui.risk", "&cRiesgo");
        ES.put("gui.risk-lore", "&7Si sale rojo pierdes el item.");
        ES.put("gui.reward", "&aPremio");
        ES.put("gui.reward-lore", "&7Si sale verde ganas &f{amount}x&7.");
        ES.put("gui.roulette-summary", "&bResumen");
        ES.put("gui.roulette-bet", "&7Apuesta: &f{summary}");
        ES.put("gui.won", "&aGANASTE");
        ES.put("gui.lost", "&cFALLASTE");
        ES.put("gui.next-time", "&7La proxima puede caer en verde.");
        ES.put("gui.wait", "&7Espera el resultado.");
        ES.put("gui.admin-title", "&8Admin Upgrader");
        ES.put("gui.admin-header", "&6Admin Upgrader");
        ES.put("gui.admin-header-1", "&7Gestion global del plugin.");
        ES.put("gui.admin-header-2", "&7Solo OP/admin.");
        ES.put("gui.admin-status", "&bEstado");
        ES.put("gui.admin-current-language", "&7Idioma: &f{language}");
        ES.put("gui.admin-current-mode", "&7Modo: &f{mode}");
        ES.put("gui.admin-current-sounds", "&7Sonidos: &f{status}");
        ES.put("gui.admin-current-particles", "&7Particulas: &f{status}");
        ES.put("gui.admin-current-fireworks", "&7Cohetes: &f{status}");
        ES.put("gui.admin-enabled", "activados");
        ES.put("gui.admin-disabled", "apagados");
        ES.put("gui.admin-mode-whitelist", "solo permitidos");
        ES.put("gui.admin-mode-blacklist", "todo salvo bloqueados");
        ES.put("gui.admin-hand", "&7Mano: &f{item}");
        ES.put("gui.admin-empty-hand", "mano vacia");
        ES.put("gui.admin-hand-allowed", "&aEl item de la mano esta permitido.");
        ES.put("gui.admin-hand-blocked", "&cEl item de la mano no esta permitido.");
        ES.put("gui.admin-language-es", "&aIdioma Espanol");
        ES.put("gui.admin-language-en", "&bIdioma Ingles");
        ES.put("gui.admin-items", "&bGestionar items");
        ES.put("gui.admin-items-lore-1", "&7Lista completa, incluso items creativos.");
        ES.put("gui.admin-items-lore-2", "&7Izquierdo permite, derecho bloquea (o usa el modo de clic).");
        ES.put("gui.admin-selected", "&aSeleccionado.");
        ES.put("gui.admin-click-select", "&7Click para seleccionar.");
        ES.put("gui.admin-allow-hand", "&aPermitir item en mano");
        ES.put("gui.admin-allow-hand-lore", "&7Lo quita de bloqueados y lo agrega si usas lista blanca.");
        ES.put("gui.admin-block-hand", "&cBloquear item en mano");
        ES.put("gui.admin-block-hand-lore", "&7No aparecera ni servira como entrada.");
        ES.put("gui.admin-remove-hand", "&eQuitar regla del item");
        ES.put("gui.admin-remove-hand-lore", "&7Lo saca de permitidos y bloqueados.");
        ES.put("gui.admin-affects-hand", "&7Item: &f{item}");
        ES.put("gui.admin-toggle-mode", "&6Cambiar modo de lista");
        ES.put("gui.admin-whitelist-lore", "&7Click: volver a permitir todo salvo bloqueados.");
        ES.put("gui.admin-blacklist-lore", "&7Click: activar lista blanca con el item de tu mano.");
        ES.put("gui.admin-reload", "&eRecargar Upgrader");
        ES.put("gui.admin-reload-lore", "&7Recarga config, idiomas, items, API y balance.");
        ES.put("gui.admin-stats", "&bEstadisticas");
        ES.put("gui.admin-stats-lore", "&7Click para enviar resumen al chat.");
        ES.put("gui.admin-stats-message", "&b[Upgrader] &7{summary}");
        ES.put("gui.admin-fireworks", "&dCohetes al ganar");
        ES.put("gui.admin-fireworks-status", "&7Estado: &f{status}");
        ES.put("gui.admin-fireworks-enable", "&7Click para activarlos.");
        ES.put("gui.admin-fireworks-disable", "&7Click para apagarlos.");
        ES.put("gui.admin-sounds", "&eSonidos");
        ES.put("gui.admin-sounds-status", "&7Estado: &f{status}");
        ES.put("gui.admin-sounds-enable", "&7Click para activarlos.");
        ES.put("gui.admin-sounds-disable", "&7Click para apagarlos.");
        ES.put("gui.admin-particles", "&aParticulas");
        ES.put("gui.admin-particles-status", "&7Estado: &f{status}");
        ES.put("gui.admin-particles-enable", "&7Click para activarlas.");
        ES.put("gui.admin-particles-disable", "&7Click para apagarlas.");
        ES.put("gui.admin-items-title", "&8Admin Items");
        ES.put("gui.admin-search", "&bBuscar items");
        ES.put("gui.admin-search-lore", "&7Usa /up admin buscar <texto>.");
        ES.put("gui.admin-item-status", "&7Estado: &f{status}");
        ES.put("gui.admin-item-creative", "&6Item creativo/no survival.");
        ES.put("gui.admin-left-allow", "&aClick izquierdo: permitir.");
        ES.put("gui.admin-right-block", "&cClick derecho: bloquear.");
        ES.put("gui.admin-middle-reset", "&eClick medio/Q: quitar regla.");
        ES.put("gui.admin-status-blocked", "bloqueado");
        ES.put("gui.admin-status-allowed", "permitido explicito");
        ES.put("gui.admin-status-not-whitelisted", "fuera de lista blanca");
        ES.put("gui.admin-status-creative-default", "bloqueado por creativo");
        ES.put("gui.admin-status-default", "permitido por defecto");
        EN.put("prefix", "&b[Upgrader] &r");
        EN.put("only-players", "&cPlayers only.");
        EN.put("no-permission", "&cYou do not have permission.");
        EN.put("reloaded", "&aUpgrader reloaded.");
        EN.put("usage", "&eUsage: &f/up&7, &f/up search <text>&7, &f/up top&7. Full list: &f/up help");
        EN.put("status-header", "&bUpgrader status");
        EN.put("status-version", "&7Version: &f{version} &7| Language: &f{language}");
        EN.put("status-services", "&7API: &f{api} &7| Telemetry: &f{telemetry} &7| Protection: &f{protection}");
        EN.put("status-items", "&7Available items: &f{items}");
        EN.put("loss-protected", "&eProtection activated after &f{losses} &econsecutive losses. Your offer was returned.");
        EN.put("ranking-header", "&6Upgrader weekly ranking &7({season})");
        EN.put("ranking-row", "&e#{rank} &f{player} &7- wins: &a{wins} &7| attempts: &f{attempts} &7| best: &f{best}");
        EN.put("ranking-empty", "&7There is no data for this season yet.");
        EN.put("item-given", "&aGave &f{amount}&a Upgrader item(s) to &f{player}&a.");
        EN.put("item-received", "&aYou received &f{amount}&a Upgrader item(s).");
        EN.put("give-usage", "&eUsage: &f/up give [player] [amount]&e (amount from 1 to {max}).");
        EN.put("player-not-found", "&cPlayer not found or offline: &f{player}&c.");
        EN.put("invalid-amount", "&cInvalid amount: &f{amount}&c. Use a number between 1 and {max}.");
        EN.put("unknown-subcommand", "&cUnknown subcommand: &f{input}&c. Did you mean &f/up {suggestion}&c?");
        EN.put("unknown-subcommand-plain", "&cUnknown subcommand: &f{input}&c.");
        EN.put("help-header", "&bUpgrader commands:");
        EN.put("help-open", "&f/up &7- opens the Upgrader.");
        EN.put("help-search", "&f/up search <text> &7- opens the filtered selector.");
        EN.put("help-value", "&f/up value <item> [amount] &7- shows an item value and where it comes from.");
        EN.put("help-claim", "&f/up claim &7- collect items waiting to be delivered.");
        EN.put("help-top", "&f/up top [last] &7- weekly ranking (last = previous week).");
        EN.put("help-stats", "&f/up stats &7- global statistics.");
        EN.put("help-status", "&f/up status &7- plugin diagnostics.");
        EN.put("help-admin", "&f/up admin [search <text>] &7- admin menu.");
        EN.put("help-give", "&f/up give [player] [amount] &7- gives the Upgrader item.");
        EN.put("help-reload", "&f/up reload &7- reloads config, languages and data.");
        EN.put("help-lang", "&f/up lang export <es|en> [code] &7- exports a language to lang/ for editing.");
        EN.put("help-help", "&f/up help &7- this list.");
        EN.put("lang-usage", "&eUsage: &f/up lang export <es|en> [code]&e. E.g. &f/up lang export en pt&e creates lang/pt.yml in English to translate.");
        EN.put("lang-current", "&7Current language: &f{language}&7. Files in lang/: &f{files}");
        EN.put("lang-none", "none");
        EN.put("lang-invalid-code", "&cInvalid language code: &f{code}&c. Use letters like pt, fr or pt_br.");
        EN.put("lang-exported", "&aLanguage &f{source}&a exported to &f{file}&a ({count} texts). Edit it and run &f/up reload&a.");
        EN.put("lang-merged", "&a{file} already existed: &f{count}&a new texts were appended; nothing else was changed.");
        EN.put("lang-up-to-date", "&a{file} already exists and has every text; nothing was changed.");
        EN.put("lang-export-failed", "&cCould not write {file}: {error}");
        EN.put("admin-config-not-saved", "&eChange applied, but config.yml has errors and could not be saved. Check the console.");
        EN.put("gui.admin-click-mode", "&6Click mode: &f{mode}");
        EN.put("gui.admin-click-mode-lore-1", "&7Click: switch mode.");
        EN.put("gui.admin-click-mode-lore-2", "&7Useful on Bedrock/mobile, where there is no right click.");
        EN.put("gui.admin-click-mode-normal", "normal (left/right/middle)");
        EN.put("gui.admin-click-mode-allow", "allow");
        EN.put("gui.admin-click-mode-block", "block");
        EN.put("gui.admin-click-mode-reset", "reset rule");
        EN.put("gui.admin-click-mode-action", "&eClick: {mode}.");
        EN.put("admin-language-updated", "&aGlobal language updated.");
        EN.put("admin-fireworks-updated", "&aWin fireworks updated.");
        EN.put("admin-sounds-updated", "&aSounds updated.");
        EN.put("admin-particles-updated", "&aParticles updated.");
        EN.put("user-fireworks-updated", "&aYour win fireworks are now {status}&a.");
        EN.put("user-particles-updated", "&aYour Upgrader particles are now {status}&a.");
        EN.put("cosmetic-selected", "&aSelected {type}: &f{name}&a.");
        EN.put("cosmetic-unlocked", "&dYou unlocked {type}: &f{name}&d.");
        EN.put("cosmetic-locked", "&cThat cosmetic is still locked.");
        EN.put("luck-boost-used", "&aUsed one luck charge. New chance: &f{chance}%&a.");
        EN.put("luck-boost-earned", "&dYou earned &f{amount}&d luck charge(s). Total: &f{total}&d.");
        EN.put("luck-boost-bought", "&aBought one luck charge. Total: &f{amount}&a.");
        EN.put("luck-boost-no-money", "&cYou need &f{cost}x {item}&c to buy one charge.");
        EN.put("cosmetic-type-particle", "particle");
        EN.put("cosmetic-type-firework", "firework");
        EN.put("cosmetic-particle-happy", "Happy Villager");
        EN.put("cosmetic-particle-spark", "Sparks");
        EN.put("cosmetic-particle-aura", "End Aura");
        EN.put("cosmetic-particle-flame", "Flame");
        EN.put("cosmetic-particle-soul", "Soul Fire");
        EN.put("cosmetic-particle-legendary", "Legendary");
        EN.put("cosmetic-firework-aqua", "Aqua");
        EN.put("cosmetic-firework-lime", "Lime");
        EN.put("cosmetic-firework-star", "Star");
        EN.put("cosmetic-firework-burst", "Burst");
        EN.put("cosmetic-firework-royal", "Royal");
        EN.put("cosmetic-firework-galaxy", "Galaxy");
        EN.put("rare-win-broadcast", "&d[Upgrader] &f{player} &dwon &f{amount}x {item} &dwith only &f{probability}% &dchance!");
        EN.put("admin-empty-hand", "&eHold an item in your main hand first.");
        EN.put("admin-item-allowed", "&a{item} is now allowed in the Upgrader.");
        EN.put("admin-item-blocked", "&c{item} is now blocked in the Upgrader.");
        EN.put("admin-item-reset", "&e{item} now uses the default rule again.");
        EN.put("admin-whitelist-enabled", "&aWhitelist mode enabled. Only allowed items will work.");
        EN.put("admin-whitelist-disabled", "&eWhitelist mode disabled. Everything is allowed except blocked items.");
        EN.put("admin-search-help", "&eUse &f/up admin search <text>&e to search items.");
        EN.put("input-needed", "&ePlace an input item first.");
        EN.put("target-needed", "&eSelect a target item first.");
        EN.put("same-item", "&eWhen using the same item, the prize must be larger than the input.");
        EN.put("same-item-min", "&eSame item detected. Prize adjusted to &f{amount}&e.");
        EN.put("same-item-full", "&cYou cannot upgrade the same item with a full stack; the prize cannot be larger.");
        EN.put("blocked-input", "&cThat item cannot be used in the Upgrader.");
        EN.put("cooldown", "&eWait {seconds}s before trying again.");
        EN.put("chance-too-low", "&cThe chance is too low (minimum {min}%). Offer more value or ask for a smaller amount.");
        EN.put("attempt-in-progress", "&eYour previous attempt is still being resolved. Please wait a few seconds.");
        EN.put("attempt-refunded-shutdown", "&eThe server restarted during your attempt: your offer has been returned.");
        EN.put("pending-delivered", "&aYou received &f{amount}&a pending Upgrader item(s).");
        EN.put("gui.chance-too-low", "&cChance below the minimum ({min}%)");
        EN.put("gui.chance-too-low-hint", "&7Offer more value or lower the prize amount.");
        EN.put("success", "&aYou won: &f{amount}x {item}&a. Chance: &f{probability}%");
        EN.put("fail", "&cYou failed. Chance: &f{probability}%");
        EN.put("inventory-full", "&eYour inventory was full; some items were dropped.");
        EN.put("selector-help", "&7Use &f/up search <text>&7 to filter the list.");
        EN.put("gui.main-title", "&8Upgrader");
        EN.put("gui.selector-title", "&8Choose target");
        EN.put("gui.roulette-title", "&8Upgrader Roulette");
        EN.put("gui.slots-title", "&8Upgrader Slots");
        EN.put("gui.header-name", "&6Upgrader");
        EN.put("gui.header-1", "&7Place an item, choose a target");
        EN.put("gui.header-2", "&7and press try to roll.");
        EN.put("gui.input-name", "&aInput");
        EN.put("gui.input-1", "&7Place the items to sacrifice");
        EN.put("gui.input-2", "&7in the input slots.");
        EN.put("gui.multi-input", "&7You can offer multiple different stacks.");
        EN.put("gui.select-target", "&bChoose target");
        EN.put("gui.no-target", "&7No target selected");
        EN.put("gui.no-target-lore", "&7Click the compass.");
        EN.put("gui.target-selected", "&7Target selected.");
        EN.put("gui.amount-minus", "&c- Amount");
        EN.put("gui.amount-plus", "&a+ Amount");
        EN.put("gui.amount-name", "&eAmount: &f{amount}");
        EN.put("gui.amount-prize", "&7Chosen prize: &f{amount} item(s)");
        EN.put("gui.amount-max", "&7Max: &f{amount}");
        EN.put("gui.click-one", "&7Click: 1");
        EN.put("gui.right-click-ten", "&7Right click: 10");
        EN.put("gui.try-name", "&aTRY");
        EN.put("gui.try-slots-name", "&bTRY SLOTS");
        EN.put("gui.try-missing", "&7Input and target required.");
        EN.put("gui.user-fireworks", "&dMy fireworks");
        EN.put("gui.user-fireworks-status", "&7Personal status: &f{status}");
        EN.put("gui.user-fireworks-enable", "&7Click to enable them for you.");
        EN.put("gui.user-fireworks-disable", "&7Click to disable them for you.");
        EN.put("gui.user-particles", "&aMy particles");
        EN.put("gui.user-particles-status", "&7Personal status: &f{status}");
        EN.put("gui.user-particles-enable", "&7Click to enable them for you.");
        EN.put("gui.user-particles-disable", "&7Click to disable them for you.");
        EN.put("gui.cosmetic-current", "&7Style: &f{name}");
        EN.put("gui.cosmetic-left-click", "&7Left click: change style.");
        EN.put("gui.cosmetic-right-enable", "&7Right click: enable.");
        EN.put("gui.cosmetic-right-disable", "&7Right click: disable.");
        EN.put("gui.cosmetic-next-unlock", "&8Next: {name} &7({wins}/{required} {risk} wins)");
        EN.put("gui.cosmetic-all-unlocked", "&dAll styles unlocked.");
        EN.put("gui.profile", "&bProfile");
        EN.put("gui.profile-title", "&8Upgrader Profile");
        EN.put("gui.profile-lore-1", "&7Your stats, cosmetics");
        EN.put("gui.profile-lore-2", "&7and luck charges.");
        EN.put("gui.profile-owner", "&7Player: &f{player}");
        EN.put("gui.profile-click-main", "&7Manage your progress.");
        EN.put("gui.profile-stats", "&eStatistics");
        EN.put("gui.profile-attempts", "&7Attempts: &f{amount}");
        EN.put("gui.profile-wins", "&aWins: &f{amount}");
        EN.put("gui.profile-losses", "&cLosses: &f{amount}");
        EN.put("gui.profile-winrate", "&7Win rate: &f{value}%");
        EN.put("gui.profile-open-cosmetics", "&7Click to view unlocked and locked styles.");
        EN.put("gui.history", "&eHistory");
        EN.put("gui.history-title", "&8Upgrader History");
        EN.put("gui.history-lore-1", "&7Your latest attempts.");
        EN.put("gui.history-lore-2", "&7See offer, prize and chance.");
        EN.put("gui.history-win", "&aWin");
        EN.put("gui.history-loss", "&cLoss");
        EN.put("gui.history-input", "&7Offer: &f{input}");
        EN.put("gui.history-output", "&7Prize: &f{output}");
        EN.put("gui.history-when", "&8{time}");
        EN.put("gui.history-empty", "&7No history");
        EN.put("gui.history-empty-lore", "&8Make an attempt to see it here.");
        EN.put("gui.season", "&6Season");
        EN.put("gui.season-title", "&8Upgrader Season");
        EN.put("gui.season-current", "&7Current: &f{season}");
        EN.put("gui.season-lore", "&7Weekly Upgrader ranking.");
        EN.put("gui.season-rank", "&6#{rank} &f{player}");
        EN.put("gui.season-best", "&7Best prize: &f{best}");
        EN.put("gui.season-empty", "&7No ranking");
        EN.put("gui.season-empty-lore", "&8No attempts this season yet.");
        EN.put("gui.particles-title", "&8Particles");
        EN.put("gui.fireworks-title", "&8Fireworks");
        EN.put("gui.cosmetic-menu-help", "&7Click to select. Gray items are locked.");
        EN.put("gui.cosmetic-selected", "&aSelected.");
        EN.put("gui.cosmetic-click-select", "&7Click to select.");
        EN.put("gui.cosmetic-locked", "&cLocked: &f{wins}/{required}&c {risk} wins.");
        EN.put("gui.luck-boost", "&aLuck boost");
        EN.put("gui.luck-boosts", "&7Luck charges: &f{amount}");
        EN.put("gui.luck-boost-effect", "&7Next roll: up to &f+18%&7 relative, max &f+3%&7 flat.");
        EN.put("gui.luck-boost-cost", "&7Click: buy for &f{cost} emeralds&7.");
        EN.put("gui.luck-boost-earn", "&8Earn charges every 8 wins or 5 fails.");
        EN.put("gui.luck-boost-preview", "&aBoost ready: &f{amount}&a charge(s).");
        EN.put("gui.luck-boost-empty-preview", "&8No luck boost active.");
        EN.put("gui.chance", "&7Chance: &f{value}%");
        EN.put("gui.bet", "&7Offer: &f{amount}x {item}");
        EN.put("gui.bet-multi", "&7Offer: &f{summary}");
        EN.put("gui.prize", "&7Prize: &f{amount}x {item}");
        EN.put("gui.preview-title", "&bPreview");
        EN.put("gui.input-value", "&7Input value: &f{value}");
        EN.put("gui.output-value", "&7Output value: &f{value}");
        EN.put("gui.value-summary", "&7Values: &f{input}&7 -> &f{output}");
        EN.put("gui.value-delta", "&7Difference: &f{delta}");
        EN.put("gui.enchant-bonus", "&7Enchantments: &a+{value}");
        EN.put("gui.durability-factor", "&7Durability: &f{value}%");
        EN.put("gui.preview-risk", "&7Risk: {risk}");
        EN.put("gui.preview-note", "&8If it fails, the input is lost.");
        EN.put("gui.risk-low", "&aLow");
        EN.put("gui.risk-medium", "&eMedium");
        EN.put("gui.risk-high", "&6High");
        EN.put("gui.risk-extreme", "&cExtreme");
        EN.put("gui.difficulty", "&7Difficulty: &f{value}");
        EN.put("gui.value", "&7Value: &f{value}");
        EN.put("gui.choose", "&aClick to choose.");
        EN.put("gui.prev", "&ePrevious page");
        EN.put("gui.next", "&eNext page");
        EN.put("gui.page", "&7Page {page}/{pages}");
        EN.put("gui.search", "&bSearch");
        EN.put("gui.categories-title", "&8Categories");
        EN.put("gui.category-name", "&bCategory: &f{category}");
        EN.put("gui.category-current", "&7Current: &f{category}");
        EN.put("gui.category-open", "&7Click to view categories.");
        EN.put("gui.category-pick", "&7Choose a category to filter.");
        EN.put("gui.category-count", "&7Items: &f{count}");
        EN.put("gui.category-selected", "&aActive category.");
        EN.put("gui.category-click", "&7Click to open.");
        EN.put("gui.category-all", "All items");
        EN.put("gui.category-blocks", "All blocks");
        EN.put("gui.category-building", "Building");
        EN.put("gui.category-ores", "Ores");
        EN.put("gui.category-combat", "Combat");
        EN.put("gui.category-armor", "Armor");
        EN.put("gui.category-weapons", "Weapons");
        EN.put("gui.category-tools", "Tools");
        EN.put("gui.category-redstone", "Redstone");
        EN.put("gui.category-farming", "Farming");
        EN.put("gui.category-rare", "Rare");
        EN.put("gui.category-food", "Food");
        EN.put("gui.category-enchanted_books", "Enchanted books");
        EN.put("gui.category-potions", "Special potions");
        EN.put("gui.special-random-title", "Random: {item}");
        EN.put("gui.special-random-book", "&7Can roll any level.");
        EN.put("gui.special-exact-book", "&7Exact book and level.");
        EN.put("gui.special-level-range", "&7Levels: &f{min} - {max}");
        EN.put("gui.special-level", "&7Level: &f{level}");
        EN.put("gui.special-variants-title", "&8Possible variants:");
        EN.put("gui.special-variant-chance", "&7- &f{variant}&7: &f{chance}%");
        EN.put("gui.special-better-chance", "&aBetter chance, variable reward.");
        EN.put("gui.special-specific-chance", "&eMore precise, adjusted chance.");
        EN.put("gui.special-random-potion", "&7Can roll any variant from this family.");
        EN.put("gui.special-exact-potion", "&7Exact potion and variant.");
        EN.put("gui.special-potion-family", "&7Family: &f{family}");
        EN.put("gui.special-potion-variant", "&7Variant: &f{variant}");
        EN.put("gui.back", "&cBack");
        EN.put("gui.back-lore", "&7Return to Upgrader.");
        EN.put("gui.processing", "&cProcessing...");
        EN.put("gui.processing-lore", "&7Calculating result.");
        EN.put("gui.spinning", "&6Spinning...");
        EN.put("gui.animation-note", "&7The animation does not decide the result.");
        EN.put("gui.roulette-header-1", "&7Result was calculated before spinning.");
        EN.put("gui.slots-header", "&6Upgrader Slots");
        EN.put("gui.slots-header-1", "&7Match 3 items, same probability.");
        EN.put("gui.slots-line", "&7The center line decides.");
        EN.put("gui.center-decides", "&7The center slot shows the result.");
        EN.put("gui.final-strip", "&7Final result frozen.");
        EN.put("gui.success-pane", "&aSUCCESS");
        EN.put("gui.fail-pane", "&cFAIL");
        EN.put("gui.input-consumed", "&7Input consumed: &f{amount}x");
        EN.put("gui.input-more", "&8+{amount} more offered item(s).");
        EN.put("gui.target-amount", "&7Target: &f{amount}x");
        EN.put("gui.risk", "&cRisk");
        EN.put("gui.risk-lore", "&7If it lands red, you lose the item.");
        EN.put("gui.reward", "&aReward");
        EN.put("gui.reward-lore", "&7If it lands green, you win &f{amount}x&7.");
        EN.put("gui.roulette-summary", "&bSummary");
        EN.put("gui.roulette-bet", "&7Offer: &f{summary}");
        EN.put("gui.won", "&aYOU WON");
        EN.put("gui.lost", "&cYOU LOST");
        EN.put("gui.next-time", "&7Next one may land green.");
        EN.put("gui.wait", "&7Wait for the result.");
        EN.put("gui.admin-title", "&8Upgrader Admin");
        EN.put("gui.admin-header", "&6Upgrader Admin");
        EN.put("gui.admin-header-1", "&7Global plugin management.");
        EN.put("gui.admin-header-2", "&7OP/admin only.");
        EN.put("gui.admin-status", "&bStatus");
        EN.put("gui.admin-current-language", "&7Language: &f{language}");
        EN.put("gui.admin-current-mode", "&7Mode: &f{mode}");
        EN.put("gui.admin-current-sounds", "&7Sounds: &f{status}");
        EN.put("gui.admin-current-particles", "&7Particles: &f{status}");
        EN.put("gui.admin-current-fireworks", "&7Fireworks: &f{status}");
        EN.put("gui.admin-enabled", "enabled");
        EN.put("gui.admin-disabled", "disabled");
        EN.put("gui.admin-mode-whitelist", "allowed items only");
        EN.put("gui.admin-mode-blacklist", "everything except blocked");
        EN.put("gui.admin-hand", "&7Hand: &f{item}");
        EN.put("gui.admin-empty-hand", "empty hand");
        EN.put("gui.admin-hand-allowed", "&aThe item in your hand is allowed.");
        EN.put("gui.admin-hand-blocked", "&cThe item in your hand is not allowed.");
        EN.put("gui.admin-language-es", "&aSpanish Language");
        EN.put("gui.admin-language-en", "&bEnglish Language");
        EN.put("gui.admin-items", "&bManage items");
        EN.put("gui.admin-items-lore-1", "&7Full list, including creative items.");
        EN.put("gui.admin-items-lore-2", "&7Left click allows, right click blocks (or use the click mode).");
        EN.put("gui.admin-selected", "&aSelected.");
        EN.put("gui.admin-click-select", "&7Click to select.");
        EN.put("gui.admin-allow-hand", "&aAllow held item");
        EN.put("gui.admin-allow-hand-lore", "&7Removes it from blocked and adds it if whitelist mode is active.");
        EN.put("gui.admin-block-hand", "&cBlock held item");
        EN.put("gui.admin-block-hand-lore", "&7It will not appear or work as input.");
        EN.put("gui.admin-remove-hand", "&eRemove item rule");
        EN.put("gui.admin-remove-hand-lore", "&7Removes it from allowed and blocked lists.");
        EN.put("gui.admin-affects-hand", "&7Item: &f{item}");
        EN.put("gui.admin-toggle-mode", "&6Toggle list mode");
        EN.put("gui.admin-whitelist-lore", "&7Click: allow everything except blocked items again.");
        EN.put("gui.admin-blacklist-lore", "&7Click: enable whitelist mode with your held item.");
        EN.put("gui.admin-reload", "&eReload Upgrader");
        EN.put("gui.admin-reload-lore", "&7Reloads config, languages, items, API and balance.");
        EN.put("gui.admin-stats", "&bStatistics");
        EN.put("gui.admin-stats-lore", "&7Click to send summary to chat.");
        EN.put("gui.admin-stats-message", "&b[Upgrader] &7{summary}");
        EN.put("gui.admin-fireworks", "&dWin fireworks");
        EN.put("gui.admin-fireworks-status", "&7Status: &f{status}");
        EN.put("gui.admin-fireworks-enable", "&7Click to enable them.");
        EN.put("gui.admin-fireworks-disable", "&7Click to disable them.");
        EN.put("gui.admin-sounds", "&eSounds");
        EN.put("gui.admin-sounds-status", "&7Status: &f{status}");
        EN.put("gui.admin-sounds-enable", "&7Click to enable them.");
        EN.put("gui.admin-sounds-disable", "&7Click to disable them.");
        EN.put("gui.admin-particles", "&aParticles");
        EN.put("gui.admin-particles-status", "&7Status: &f{status}");
        EN.put("gui.admin-particles-enable", "&7Click to enable them.");
        EN.put("gui.admin-particles-disable", "&7Click to disable them.");
        EN.put("gui.admin-items-title", "&8Admin Items");
        EN.put("gui.admin-search", "&bSearch items");
        EN.put("gui.admin-search-lore", "&7Use /up admin search <text>.");
        EN.put("gui.admin-item-status", "&7Status: &f{status}");
        EN.put("gui.admin-item-creative", "&6Creative/non-survival item.");
        EN.put("gui.admin-left-allow", "&aLeft click: allow.");
        EN.put("gui.admin-right-block", "&cRight click: block.");
        EN.put("gui.admin-middle-reset", "&eMiddle click/Q: reset rule.");
        EN.put("gui.admin-status-blocked", "blocked");
        EN.put("gui.admin-status-allowed", "explicitly allowed");
        EN.put("gui.admin-status-not-whitelisted", "not whitelisted");
        EN.put("gui.admin-status-creative-default", "blocked as creative");
        EN.put("gui.admin-status-default", "allowed by default");
        SafetyMessages.register(ES, EN);
        UxMessages.register(ES, EN);
        IntegrationMessages.register(ES, EN);
        DataMessages.register(ES, EN);
        ValuesMessages.register(ES, EN);
        RecoveryMessages.register(ES, EN);
        RulesMessages.register(ES, EN);
        TargetMessages.register(ES, EN);
        FlowMessages.register(ES, EN);
        LuckMessages.register(ES, EN);
    }

    private final UpgraderPlugin plugin;
    private volatile String loadedLanguage = "";
    private volatile Map<String, String> fileMessages = Map.of();

    public Messages(UpgraderPlugin plugin) {
        this.plugin = plugin;
        reload();
        warnIfBuiltinKeysDiffer(plugin.getLogger());
    }

    /** Claves solo presentes en uno de los idiomas incluidos. */
    static List<String> builtinKeyMismatches() {
        List<String> mismatches = new ArrayList<>();
        for (String key : new TreeMap<>(ES).keySet()) {
            if (!EN.containsKey(key)) mismatches.add("solo en ES: " + key);
        }
        for (String key : new TreeMap<>(EN).keySet()) {
            if (!ES.containsKey(key)) mismatches.add("solo en EN: " + key);
        }
        return mismatches;
    }

    private static void warnIfBuiltinKeysDiffer(Logger logger) {
        try {
            List<String> mismatches = builtinKeyMismatches();
            if (!mismatches.isEmpty()) {
                logger.warning("Los textos incluidos en ES y EN no tienen las mismas claves ("
                        + mismatches.size() + "); esas claves se mostraran en el otro idioma: "
                        + String.join(", ", mismatches));
            }
        } catch (RuntimeException ex) {
            logger.warning("No se pudo comprobar las claves de idioma: " + ex);
        }
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = raw(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        sender.sendMessage(color((sender instanceof Player ? raw("prefix") : "") + text));
    }

    public String text(String key) {
        return color(raw(key));
    }

    public String text(String key, Map<String, String> placeholders) {
        String text = raw(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return color(text);
    }

    public String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    private String raw(String key) {
        String lang = language();
        if (!lang.equals(loadedLanguage)) {
            reload();
        }
        String fromConfig = configString("messages." + lang + "." + key);
        if (fromConfig != null) {
            return fromConfig;
        }
        String legacy = legacy(key);
        if (legacy != null) {
            return legacy;
        }
        String fromFile = fileMessages.get(key);
        if (fromFile != null) {
            return fromFile;
        }
        Map<String, String> selected = isSpanish(lang) ? ES : EN;
        return selected.getOrDefault(key, (selected == ES ? EN : ES).getOrDefault(key, ""));
    }

    private static final Map<String, String> LEGACY_DEFAULTS = Map.ofEntries(
            Map.entry("prefix", "&b[Upgrader] &r"),
            Map.entry("only-players", "&cSolo jugadores."),
            Map.entry("no-permission", "&cNo tienes permiso."),
            Map.entry("reloaded", "&aUpgrader recargado."),
            Map.entry("item-given", "&aObjeto Upgrader entregado."),
            Map.entry("input-needed", "&eColoca un objeto de entrada primero."),
            Map.entry("target-needed", "&eSelecciona el objeto objetivo primero."),
            Map.entry("same-item", "&eSi usas el mismo item, el premio debe ser mayor que la entrada."),
            Map.entry("same-item-min", "&eMismo item detectado. Premio ajustado a &f{amount}&e."),
            Map.entry("same-item-full", "&cNo puedes mejorar el mismo item con un stack completo; no cabe un premio mayor."),
            Map.entry("blocked-input", "&cEse objeto no puede usarse en el Upgrader."),
            Map.entry("cooldown", "&eEspera {seconds}s antes de intentarlo otra vez."),
            Map.entry("success", "&aGanaste: &f{amount}x {item}&a. Probabilidad: &f{probability}%"),
            Map.entry("fail", "&cFallaste. Probabilidad: &f{probability}%"),
            Map.entry("inventory-full", "&eTu inventario estaba lleno; deje algunos items en el suelo."),
            Map.entry("selector-help", "&7Usa &f/up buscar <texto>&7 para filtrar la lista.")
    );

    /**
     * Texto de config.yml bajo messages.&lt;clave&gt;, solo si difiere del valor antiguo por defecto.
     * La clave `usage` nunca se toma de ahi.
     */
    private String legacy(String key) {
        if ("usage".equals(key)) return null;
        String path = "messages." + key;
        String value = configString(path);
        if (value == null || value.equals(LEGACY_DEFAULTS.get(key))) {
            return null;
        }
        return value;
    }

    private String configString(String path) {
        return plugin.getConfig().isString(path) ? plugin.getConfig().getString(path) : null;
    }

    private static final Pattern LANGUAGE_CODE =
            Pattern.compile("[a-z]{2,3}([_-][a-z0-9]{2,8})?");

    public String language() {
        String value = plugin.getConfig().getString("language", "es");
        String code = value == null ? "es" : value.trim().toLowerCase(Locale.ROOT);
        return LANGUAGE_CODE.matcher(code).matches() ? code : "en";
    }

    private static boolean isSpanish(String language) {
        return language.equals("es")
                || language.startsWith("es_")
                || language.startsWith("es-");
    }

    public synchronized void reload() {
        String lang = language();
        Map<String, String> fromFile = Map.of();
        File file = langFile(lang);
        if (file.isFile()) {
            try {
                fromFile = readLangFile(file);
            } catch (IOException | InvalidConfigurationException ex) {
                plugin.getLogger().warning("lang/" + file.getName()
                        + " tiene errores y se ignora: " + ex.getMessage());
            }
        }
        // los mapas se sustituyen enteros: sin estados intermedios a mitad de reload
        fileMessages = fromFile;
        loadedLanguage = lang;
    }

    public static boolean isValidLanguageCode(String code) {
        return code != null && LANGUAGE_CODE.matcher(code).matches();
    }

    public File langFolder() {
        return new File(plugin.getDataFolder(), "lang");
    }

    private File langFile(String language) {
        return new File(langFolder(), language + ".yml");
    }

    public List<String> languageFiles() {
        List<String> codes = new ArrayList<>();
        File[] files = langFolder().listFiles(
                (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                codes.add(name.substring(0, name.length() - 4));
            }
        }
        Collections.sort(codes);
        return codes;
    }

    private static Map<String, String> readLangFile(File file)
            throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator(LANG_PATH_SEPARATOR); // claves con puntos planos
        yaml.load(file);
        Map<String, String> result = new HashMap<>();
        for (String key : yaml.getKeys(true)) {
            if (yaml.isConfigurationSection(key)) continue;
            Object value = yaml.get(key);
            if (value == null) continue;
            result.put(key.replace(LANG_PATH_SEPARATOR, '.'), value.toString());
        }
        return result;
    }

    /**
     * Resultado de exportLanguage: el fichero, cuantos textos se escribieron y si se creo nuevo.
     */
    public record ExportResult(File file, int count, boolean created) {}

    /**
     * Exporta (o completa) lang/&lt;code&gt;.yml con los textos del idioma base que faltan.
     * No toca una clave ya presente ni el orden existente del fichero.
     *
     * @param source idioma base ("es"/"en") cuyos textos se exportan
     */
    public synchronized ExportResult exportLanguage(String source, String code) throws IOException {
        Map<String, String> bundled = new TreeMap<>(isSpanish(source) ? ES : EN);
        File file = langFile(code);
        Files.createDirectories(langFolder().toPath());
        if (!file.exists()) {
            StringBuilder out = new StringBuilder();
            out.append("# Upgrader - textos del idioma '").append(code).append("' (base: ")
                    .append(source).append(").\n");
            out.append("# Usa language: ").append(code)
                    .append(" en config.yml y /up reload para aplicar los cambios.\n");
            out.append("# Codigos de color con &; los {marcadores} se sustituyen por valores. Las claves que borres\n");
            out.append("# se muestran en ingles (o en espanol si el idioma es es).\n");
            appendEntries(out, bundled);
            SafeYaml.write(file, out.toString());
            reload();
            return new ExportResult(file, bundled.size(), true);
        }
        Map<String, String> existing;
        try {
            existing = readLangFile(file);
        } catch (InvalidConfigurationException ex) {
            throw new IOException("el fichero actual tiene errores de formato (" + ex.getMessage() + ")");
        }
        Map<String, String> missing = new TreeMap<>(bundled);
        missing.keySet().removeAll(existing.keySet());
        if (missing.isEmpty()) {
            return new ExportResult(file, 0, false);
        }
        // se anaden textos nuevos al final, sin rehacer ni reordenar lo existente
        String current = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(current);
        if (!current.isEmpty() && !current.endsWith("\n")) {
            out.append('\n');
        }
        out.append("\n# Textos nuevos anadidos por /up lang export ").append(source).append(" (")
                .append(plugin.getDescription().getVersion()).append(")\n");
        appendEntries(out, missing);
        SafeYaml.write(file, out.toString());
        reload();
        return new ExportResult(file, missing.size(), false);
    }

    private static void appendEntries(StringBuilder out, Map<String, String> messages) {
        for (Map.Entry<String, String> entry : messages.entrySet()) {
            out.append(quote(entry.getKey())).append(": ").append(quote(entry.getValue())).append('\n');
        }
    }

    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
