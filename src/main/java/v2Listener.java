/*
 * Watches a game-host machine once per second and tells subscribers about what it sees. The run
 * loop polls a text file and a shared-memory flag while gamer-in subscribers exist, and fires
 * gamerIn() once when either says a player arrived. It also schedules a restart, looks for the
 * rds-wrtc.exe path, pushes the process list read from shared memory, and fetches a remote size
 * value for MTS subscribers. The tick counter time_gone drives every schedule. The settings object
 * is shared, and gamerIn() and resetSteamRunningOnceOnStartup both read and write its session
 * fields.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class v2Listener extends Thread
{
    public interface ProcessListUpdateListener
    {
        void onProcessListUpdate(ProcessListUpdateEvent event);
    }

    public record ProcessListUpdateEvent(TreeSet<v2ProcessInfo> procs)
    {
    }

    private static final String SHARED_MEM_NAME = "BBB_Procs";
    /**
     * 102,400 (100 × 1024), the buffer size passed when reading the process JSON from shared
     * memory.
     */
    private static final int    BUF_SIZE        = 100 * 1024;

    // ===== rds-wrtc: параметры автообнаружения пути =====
    private static final String RDS_WRTC_PROCESS = "rds-wrtc.exe";
    /**
     * With the 600-tick window below, this allows at most 20 path lookups, at ticks 0, 30, … 570.
     */
    private static final long   RDS_PATH_SEARCH_INTERVAL_SECONDS = 30;
    private static final long   RDS_PATH_SEARCH_DURATION_SECONDS = 10 * 60;

    private static final String SHARED_MEM_NAME_EXPLORER = "BBB_Explorer_exists";
    private static final int    BUF_SIZE_EXPLORER        = 1;

    /**
     * Subscribers are only appended, never removed; updateProcessList calls them in registration
     * order on the caller's thread.
     */
    private final        List<ProcessListUpdateListener> processListUpdateListeners = new ArrayList<>();

    public void addProcessListUpdateListener(ProcessListUpdateListener listener)
    {
        this.processListUpdateListeners.add(listener);
    }

    public void updateProcessList(TreeSet<v2ProcessInfo> procs)
    {
        // Every listener receives the same event and the same TreeSet instance.
        ProcessListUpdateEvent event = new ProcessListUpdateEvent(procs);

        for (ProcessListUpdateListener listener : this.processListUpdateListeners)
        {
            listener.onProcessListUpdate(event);
        }
    }

    public interface MTSUpdateListener
    {
        void onMTSUpdate(String newLen);
    }

    private final List<MTSUpdateListener> MTSUpdateListeners = new ArrayList<>();

    public void addMTSUpdateListener(MTSUpdateListener listener)
    {
        this.MTSUpdateListeners.add(listener);
    }

    public void updateMTS(String newLen)
    {
        for (MTSUpdateListener listener : this.MTSUpdateListeners)
        {
            listener.onMTSUpdate(newLen);
        }
    }

    public interface GamerInListener
    {
        void onGamerIn();
    }

    private final List<GamerInListener> gamerInListeners = new ArrayList<>();
    private final v2Settings settings;

    public void addGamerInListener(GamerInListener listener)
    {
        this.gamerInListeners.add(listener);
    }

    /**
     * Runs the player-entry actions at most once per instance, and only from IDLE or a YaPlay
     * session state. A call from any other state returns before gamerIn is set, so the run loop
     * can try again on the next tick. From IDLE the state first moves to FOGPLAY_START_DELAY.
     */
    public void gamerIn()
    {
        if(gamerIn)
        {
            return;
        }
        if(settings.sessionState == v2SessionState.IDLE)
        {
            settings.sessionStateChange(v2SessionState.FOGPLAY_START_DELAY, "вход игрока FogPlay");
        }
        else if(settings.sessionState.isYaPlaySession())
        {
            // Совпало с Я.Игрой — продолжаем
            v2Loger.message(v2Message.newMessage("Событие входа игрока обрабатывается в состоянии " + settings.sessionState));
        }
        else
        {
            v2Loger.message(v2Message.newMessage("Событие входа игрока пропущено, состояние сессии: " + settings.sessionState));
            return;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy_HH.mm");
        // The time is stored as day.month.year_hour.minute text and saved before any subscriber
        // runs.
        settings.gamerInTime = formatter.format(new Date());

        settings.saveLastSessionData();
        // вызываем все обработчики события GamerIn
        v2Loger.message(v2Message.newMessage("Вызываем обработчики подписчиков на вход игрока"));

        for (GamerInListener listener : this.gamerInListeners)
        {
            listener.onGamerIn();
        }

        v2Loger.message(v2Message.newMessage("Отключаем все подписки на вход игрока"));
        // после обработки снимаем все подписки на событие
        gamerInListeners.clear();

        gamerIn = true;
    }

    private volatile boolean gamerIn = false;
    private boolean steamRunningResetAttempted = false;

    public v2Listener(v2Settings settings)
    {
        this.settings = settings;
    }

    /**
     * Makes one attempt per instance. The flag is set before any check, so an attempt that is
     * skipped or fails still counts. The runnable runs only if no player has entered, a non-blank
     * setup key was received, the first launch is done (a null value counts as not done), and the
     * configured path is an existing file named YaPlayHost.exe, in any letter case. Exceptions
     * from the runnable are logged, not thrown.
     */
    public synchronized void resetSteamRunningOnceOnStartup(Runnable resetRunningFlags)
    {
        if(steamRunningResetAttempted)
        {
            return;
        }
        steamRunningResetAttempted = true;

        try
        {
            if(gamerIn)
            {
                v2Loger.message(v2Message.newMessage("Сброс Steam Running пропущен: игрок уже вошёл"));
                return;
            }
            if(!settings.yaPlayDataReceived || settings.yaPlayHostSetupKey == null || settings.yaPlayHostSetupKey.trim().isEmpty())
            {
                v2Loger.message(v2Message.newMessage("Сброс Steam Running пропущен: setup key YaPlayHost не получен"));
                return;
            }
            if(!Boolean.TRUE.equals(settings.yaPlayHostFirstLaunchDone))
            {
                v2Loger.message(v2Message.newMessage("Сброс Steam Running пропущен: первый запуск YaPlayHost не выполнен"));
                return;
            }
            String hostPath = settings.yaPlayHostPath == null ? "" : settings.yaPlayHostPath.trim();
            File hostFile = new File(hostPath);
            if(hostPath.isEmpty() || !hostFile.isFile() || !"YaPlayHost.exe".equalsIgnoreCase(hostFile.getName()))
            {
                v2Loger.message(v2Message.newMessage("Сброс Steam Running пропущен: файл YaPlayHost.exe не найден"));
                return;
            }
            resetRunningFlags.run();
        }
        catch(Exception e)
        {
            v2Loger.message(v2Message.newError("Не удалось выполнить стартовый сброс Steam Running", e));
        }
    }


    @Override
    public void run()
    {
        String start_recording;
        long time_gone = 0;
        boolean explorerFound;
        // Each tick is about one second, so a minutesToRestart of 15 gives 900 ticks. The value is
        // read once, so later changes to the setting take no effect in a running loop.
        long restartAfterTicks = 60L * settings.minutesToRestart;
        while (true)
        {
            try
            {
                start_recording = "";

                if (!gamerInListeners.isEmpty())
                {
                    // This resets every tick. If reading shared memory throws, it stays false, and
                    // the check below then treats the desktop as closed and calls gamerIn().
                    explorerFound = false;
                    try
                    {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader("WriteVideo.txt"));
                        // An empty file gives null, which Objects.equals handles as simply not
                        // "1".
                        start_recording = bufferedReader.readLine();
                        bufferedReader.close();

                    } catch (FileNotFoundException e) {
                        v2Loger.message(v2Message.newError("WriteVideo.txt не найден", e));
                    } catch (IOException e) {
                        v2Loger.message(v2Message.newError("ошибка чтения WriteVideo.txt", e));
                    }

                    // The shared-memory read is skipped when the file already says "1", since that
                    // alone triggers gamerIn().
                    if (!Objects.equals(start_recording, "1"))
                    {
                        try
                        {
                            // Читаем данные из общей памяти
                            explorerFound = v2SharedMemoryReader.getBooleanFromSharedMemory(SHARED_MEM_NAME_EXPLORER, BUF_SIZE_EXPLORER);
                        }
                        catch (Exception e)
                        {
                            v2Loger.message(v2Message.newError("ошибка чтения общей памяти", e));
                        }
                        catch (LinkageError e)
                        {
                            v2Loger.message(v2Message.newError("ошибка чтения общей памяти", new Exception(e)));
                        }
                    }

                    if (!explorerFound || Objects.equals(start_recording, "1"))
                    {

                        if (!explorerFound)
                        {
                            v2Loger.message(v2Message.newMessage("Рабочий стол закрыт"));
                        }

                        if(Objects.equals(start_recording, "1"))
                        {
                            v2Loger.message(v2Message.newMessage("WriteVideo.txt = 1"));
                        }
                        gamerIn();
                    }
                }

                // Once the threshold is passed, the condition stays true on every later tick until
                // a player enters or the setting is turned off.
                if(time_gone >= restartAfterTicks && settings.restartIfNotWorking && !gamerIn)
                {
                    v2Loger.message(v2Message.newMessage("Перезагружаем комп по расписанию"));
                    // Перезагрузить комп
                    v2Utils.restartPC();
                }

                // Поиск пути к rds-wrtc.exe каждые 30 секунд в течение 10 минут
                if(time_gone < RDS_PATH_SEARCH_DURATION_SECONDS && time_gone % RDS_PATH_SEARCH_INTERVAL_SECONDS == 0 && settings.rdsWrtcPath.isEmpty())
                {
                    settings.rdsWrtcPath = v2Utils.findProcessExecutablePath(RDS_WRTC_PROCESS);
                    if(!settings.rdsWrtcPath.isEmpty())
                    {
                        v2Loger.message(v2Message.newMessage("Определен путь к " + RDS_WRTC_PROCESS + ": " + settings.rdsWrtcPath));
                    }
                }

                // The process list is pushed on tick 0 and then every settings.timeout ticks.
                if (time_gone % settings.timeout == 0)
                {
                    this.updateProcessList(listRunningProcesses());
                }

                // Ticks 0, 60, 120, … – about once a minute, though each fetch stretches its tick
                // by the 500 ms pause plus the request time.
                if(time_gone % 60 == 0)
                {
                    if (settings.autoUpdateMTS)
                    {
                        HttpURLConnection con = null;
                        try {
                            // An interrupt during this sleep ends the thread, as one in
                            // sleep(1000) does.
                            sleep(500);
                            URL url = new URL("https://updates.example/v2_mts_new_size.php");
                            con = (HttpURLConnection) url.openConnection();
                            con.setRequestMethod("GET");
                            con.setConnectTimeout(10000);
                            con.setReadTimeout(10000);
                            con.setRequestProperty("User-Agent", "Mozilla/5.0");
                            int responseCode = con.getResponseCode();

                            // Other status codes are ignored silently. The first line of the body,
                            // or null for an empty body, is passed to every MTS subscriber.
                            if (responseCode == 200) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                                String newLen = in.readLine();
                                this.updateMTS(newLen);
                                in.close();
                            }
                        } catch (InterruptedException e) {
                            // This is rethrown so that the outer catch ends the loop.
                            throw e;
                        } catch (Exception e) {
                            v2Loger.message(v2Message.newError("ошибка получения текущего размера дистрибутива МТС", e));
                        } finally {
                            if (con != null) {
                                con.disconnect();
                            }
                        }
                    }
                }


                // An exception earlier in the tick skips these two; the catch below counts the
                // tick and sleeps instead.
                time_gone++;
                sleep(1000);
            }
            catch (InterruptedException ignored)
            {
                // An interrupt during a sleep is the only way out of the loop.
                break;
            }

            catch (Exception e)
            {
                v2Loger.message(v2Message.newError("ошибка слушача", e));
                time_gone++;
                try
                {
                    sleep(1000);
                }
                catch (InterruptedException ignored)
                {
                    break;
                }
            }
        }
    }


    /**
     * Parses the JSON object from shared memory and builds one v2ProcessInfo per entry of its
     * "procs" array. Missing fields become "". If parsing fails part-way, the entries added so far
     * are returned, or an empty set. Entries that compare equal under v2ProcessInfo's ordering are
     * kept only once by the TreeSet.
     */
    protected TreeSet<v2ProcessInfo> listRunningProcesses()
    {
        var processes = new TreeSet<v2ProcessInfo>();
        try
        {
            var procsFromMemory = v2SharedMemoryReader.getStringFromSharedMemory(v2Listener.SHARED_MEM_NAME, v2Listener.BUF_SIZE);
            // Doubling each backslash lets Windows paths such as C:\Games\x.exe parse, since a
            // single backslash would start a JSON escape.
            procsFromMemory = procsFromMemory.replace("\\", "\\\\");
            JSONParser parser = new JSONParser();
            JSONObject root = (JSONObject) parser.parse(procsFromMemory);
            JSONArray procsArray = (JSONArray)root.get("procs");
            for (Object obj : procsArray)
            {
                JSONObject proc = (JSONObject) obj;
                String pid = proc.get("pid") != null ? proc.get("pid").toString() : "";
                String hwnd = proc.get("hwnd") != null ? proc.get("hwnd").toString() : "";
                String exe = proc.get("exe") != null ? proc.get("exe").toString() : "";
                // Экранируем управляющие символы в пути
                exe = exe.replace("\b", "\\b")
                        .replace("\t", "\\t")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");

                String fVer = proc.get("fVer") != null ? proc.get("fVer").toString() : "";
                String pVer = proc.get("pVer") != null ? proc.get("pVer").toString() : "";
                String fDesc = proc.get("fDesc") != null ? proc.get("fDesc").toString() : "";

                try
                {
                    // Versions read from the file itself replace the shared-memory values only
                    // when they are non-empty. Any failure keeps the shared-memory values.
                    var version = v2GameFinder.getFileProductVersion(exe);
                    if(version != null && !version.gVers.isEmpty())
                    {
                        fVer = version.gVers;
                    }

                    if(version != null && !version.pVers.isEmpty())
                    {
                        pVer = version.pVers;
                    }
                }
                catch(Exception e)
                {

                }

                fDesc = fDesc.replaceAll(" ", "_");
                String name = "";
                if (!fDesc.isEmpty())
                {
                    // getBaseName drops the folders and the last dot-extension. For example, "Game
                    // v1.2" becomes "Game_v1.2" and then "Game_v1". The ":" to "_" change keeps a
                    // drive letter such as "C:" from being treated as a prefix.
                    name = FilenameUtils.getBaseName(fDesc.replaceAll(":", "_"));
                }
                else if (!exe.isEmpty())
                {
                   // With no description, an exe of C:\Games\Foo.exe gives C_\Games\Foo.exe and
                   // then the name "Foo", which also becomes fDesc below.
                   name = FilenameUtils.getBaseName(exe.replaceAll(":", "_"));
                }
                if(fDesc.isEmpty())
                {
                    fDesc = name;
                }
                processes.add(new v2ProcessInfo(name, fDesc, exe, fVer, pVer, hwnd, pid));
            }
        }

        catch(Exception e)
        {
            v2Loger.message(v2Message.newError("ошибка получения процессов", e));
        }
        catch(LinkageError e)
        {
            v2Loger.message(v2Message.newError("ошибка получения процессов", new Exception(e)));
        }

        return processes;
    }

}
