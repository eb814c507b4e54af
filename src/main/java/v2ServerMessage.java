/**
 * Parses colon-separated server commands of the form type:pcGuid:id[:rest] into immutable messages
 * and lets a handler reply through the connection manager the message was built with. parse looks
 * up how many fields the type needs, rejects unknown types and wrong field counts with
 * IllegalArgumentException, and keeps everything after the third colon as one argument. toString
 * rebuilds the same colon-joined text, and WrongPCGuidException carries the mismatch text for
 * callers that compare pcGuid.
 */
public class v2ServerMessage {
    public final String type;
    public final String id;
    public final String pcGuid;
    /**
     * Информация полученная в связи с запросом (кроме type, pcGuid и id)
     */
    public final String[] args;
    public final long receivedAt;

    /**
     * @throws IllegalArgumentException при неподдерживаемом формате сообщения, с описанием ошибки
     */
    public static v2ServerMessage parse(v2ConnectionManager cm, String s) throws IllegalArgumentException {
        String[] split = s.split(":", -1);
        if (split.length == 0) throw new IllegalArgumentException("Некорректный формат");
        String type = split[0];

        // 3 - сообщение состоит из type, pcGuid и id
        // 4 - после type, pcGuid и id идёт ещё один аргумент (остаток строки целиком)
        byte expectLen = switch (type) {
            case "#alarm", "#exec", "#chat", "#lib" -> 4;
            case "#session_answer" -> 4;
            case "#save_guid_aliases_answer" -> 4;
            case "#restart", "#exit" -> 3;
            case "get_logs" -> 4;

            // ЯндексИгры начало
            case "yaplay_host_off" -> 3;
            case "yaplay_host_on" -> 3;
            case "rds_off" -> 3;
            case "rds_on" -> 3;
            case "yaplay_gamer_in" -> 4;
            case "prepare_yaplay_session" -> 4;
            case "end_yaplay_session" -> 4;
            // ЯндексИгры конец

            case "mts_promo_parse" -> 4;

            default -> 0;
        };
        if (expectLen == 0) throw new IllegalArgumentException("Неизвестный тип сообщения");
        // The limit makes the last piece keep any further colons: "#chat:G:7:a:b" gives [#chat, G,
        // 7, a:b], and "#exit:G:7:x" gives the id "7:x".
        split = s.split(":", expectLen);
        // Too few fields, such as "#exit:G", give length 2 instead of 3 and are refused.
        if (split.length != expectLen) throw new IllegalArgumentException("Некорректный формат");
        String[] args = new String[split.length - 3];
        System.arraycopy(split, 3, args, 0, args.length);
        return new v2ServerMessage(cm, type, split[1], split[2], args);
    }



    private final v2ConnectionManager cm;
    public v2ServerMessage(v2ConnectionManager cm, String type, String pcGuid, String id, String[] args) {
        this.cm = cm;
        this.type = type;
        this.pcGuid = pcGuid;
        this.id = id;
        this.args = args;
        // Wall-clock milliseconds at construction, so a parsed message is stamped when parse runs.
        receivedAt = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(type);
        s.append(":").append(pcGuid);
        s.append(":").append(id);
        for (String arg : args) s.append(":").append(arg);
        return s.toString();
    }

    public void sendAnswer(String answer) {
        // Send exceptions are logged with the command type and not rethrown, so the handler
        // carries on.
        try { cm.sendAnswer(answer); }
        catch (Exception e) { v2Loger.message(v2Message.newError("не удалось отправить ответ на команду " + type, e)); }
    }

    public static class WrongPCGuidException extends Exception {
        public WrongPCGuidException(v2ServerMessage sm, String expectedPcGuid) {
            super("Возможная попытка взлома - неверно указан guid ПК в команде: " + sm.pcGuid + "(правильный - " + expectedPcGuid + ")");
        }
    }
}
