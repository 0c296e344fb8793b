/*
 * 数据恢复native库 recovery
 *
 * 不经过SQLite库, 直接按SQLite文件格式读取数据库文件:
 * 1.从sqlite_master的CREATE TABLE语句中取得表的列名
 * 2.遍历所有表叶子页(0x0D, 使用中的或已释放的), 读出每个活动单元中的记录
 * 3.在页的空闲区域(单元指针数组与单元内容区之间的空隙, 以及各空闲块)中逐字节寻找被删除的记录
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#define MAX_COLS 256
#define MAX_FIELDS 8

/* Java对象的一个字段, 与表中的列同名 */
typedef struct {
    const char *name;
    int string;//1: String字段  0: long字段
} Field;

static const Field SMS_FIELDS[] = {{"address", 1}, {"date", 0}, {"type", 0}, {"body", 1}};
static const Field CALL_FIELDS[] = {{"number", 1}, {"name", 1}, {"date", 0}, {"duration", 0}, {"type", 0}};

/* 一次扫描的状态 */
typedef struct {
    unsigned char *data;//整个数据库文件
    long pageSize, usable, pages;
    const char *table;
    const Field *fields;
    int count;
    int index[MAX_FIELDS];//各字段在表中的列序号
    int ncols, need;//表的列数, 记录至少要有的列数
    char *sql;//表的CREATE TABLE语句
    JNIEnv *env;
    jobject results;
    jclass cls;
    jmethodID init, add;
    jfieldID ids[MAX_FIELDS];
} Scan;

typedef void (*Handler)(const unsigned char *p, const unsigned char *end, Scan *s);

static long get2(const unsigned char *p) {
    return (p[0] << 8) | p[1];
}

static long get4(const unsigned char *p) {
    return ((long) p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

/* 读取一个变长整数, 返回其字节数, 越界返回0 */
static int read_varint(const unsigned char *p, const unsigned char *end, long long *v) {
    unsigned long long x = 0;
    int i;
    for (i = 0; i < 9 && p + i < end; i++) {
        if (i == 8) {
            *v = (long long) ((x << 8) | p[i]);
            return 9;
        }
        x = (x << 7) | (p[i] & 0x7f);
        if (!(p[i] & 0x80)) {
            *v = (long long) x;
            return i + 1;
        }
    }
    return 0;
}

/* 序列类型对应的值长度, 无效类型返回-1 */
static long long value_size(long long type) {
    static const int sizes[] = {0, 1, 2, 3, 4, 6, 8, 8, 0, 0};
    if (type < 0 || type == 10 || type == 11) {
        return -1;
    }
    return type < 10 ? sizes[type] : (type - 12) / 2;
}

static int is_integer(long long type) {
    return (type >= 1 && type <= 6) || type == 8 || type == 9;
}

static int is_text(long long type) {
    return type >= 13 && type % 2 == 1;
}

static jlong get_integer(long long type, const unsigned char *p) {
    long long i, size = value_size(type);
    jlong v;
    if (type >= 8) {
        return type - 8;
    }
    v = (signed char) p[0];
    for (i = 1; i < size; i++) {
        v = (jlong) (((unsigned long long) v << 8) | p[i]);
    }
    return v;
}

/* 定位n个序列类型之后的各个值, 值须在end之内; 返回值的结尾, 越界返回NULL */
static const unsigned char *locate(const long long *types, int n, const unsigned char *body,
                                   const unsigned char *end, const unsigned char **vals) {
    int i;
    for (i = 0; i < n; i++) {
        long long size = value_size(types[i]);
        if (size < 0 || size > end - body) {
            return NULL;
        }
        vals[i] = body;
        body += size;
    }
    return body;
}

/* 解析一条完整记录(记录头长度, 序列类型, 值), 返回列数, 无效返回-1 */
static int parse_record(const unsigned char *p, const unsigned char *end, long long *types, const unsigned char **vals) {
    long long header;
    int n = read_varint(p, end, &header), count = 0;
    const unsigned char *q = p + n, *body;
    if (!n || header < n || header > end - p) {
        return -1;
    }
    body = p + header;
    while (q < body) {
        if (count == MAX_COLS || !(n = read_varint(q, body, &types[count]))) {
            return -1;
        }
        q += n;
        count++;
    }
    return locate(types, count, body, end, vals) ? count : -1;
}

/* UTF-8文本转为Java字符串, 无效字节记为U+FFFD */
static jstring new_string(JNIEnv *env, const unsigned char *p, long n) {
    jchar *buf = malloc((n + 1) * sizeof(jchar));
    long i = 0, len = 0;
    jstring str;
    while (i < n) {
        unsigned long c = p[i++];
        int extra = c >= 0xf0 ? 3 : c >= 0xe0 ? 2 : c >= 0xc0 ? 1 : 0;
        if (extra) {
            c &= 0x3f >> extra;
        } else if (c >= 0x80) {
            c = 0xfffd;
        }
        while (extra-- > 0) {
            if (i >= n || (p[i] & 0xc0) != 0x80) {
                c = 0xfffd;
                break;
            }
            c = (c << 6) | (p[i++] & 0x3f);
        }
        if (c >= 0x10000) {
            c -= 0x10000;
            buf[len++] = (jchar) (0xd800 | ((c >> 10) & 0x3ff));
            c = 0xdc00 | (c & 0x3ff);
        }
        buf[len++] = (jchar) c;
    }
    str = (*env)->NewString(env, buf, (jsize) len);
    free(buf);
    return str;
}

/* 记录的列数与所需字段的存储类别是否符合 */
static int accept(const Scan *s, const long long *types, int n) {
    int i;
    if (n > s->ncols || n < s->need) {
        return 0;
    }
    for (i = 0; i < s->count; i++) {
        long long type = types[s->index[i]];
        if (s->fields[i].string ? !(type == 0 || is_text(type)) : !is_integer(type)) {
            return 0;
        }
    }
    return 1;
}

/* 创建一个Java对象, 按字段名赋值, 加入结果集合 */
static void emit(Scan *s, const long long *types, const unsigned char **vals) {
    JNIEnv *env = s->env;
    jobject obj = (*env)->NewObject(env, s->cls, s->init);
    int i;
    for (i = 0; i < s->count; i++) {
        int col = s->index[i];
        if (!s->fields[i].string) {
            (*env)->SetLongField(env, obj, s->ids[i], get_integer(types[col], vals[col]));
        } else if (types[col] != 0) {
            jstring str = new_string(env, vals[col], (long) value_size(types[col]));
            (*env)->SetObjectField(env, obj, s->ids[i], str);
            (*env)->DeleteLocalRef(env, str);
        }
    }
    (*env)->CallBooleanMethod(env, s->results, s->add, obj);
    (*env)->DeleteLocalRef(env, obj);
}

/* 活动单元中的一条记录 */
static void take_record(const unsigned char *p, const unsigned char *end, Scan *s) {
    long long types[MAX_COLS];
    const unsigned char *vals[MAX_COLS];
    int n = parse_record(p, end, types, vals);
    if (n >= 0 && accept(s, types, n)) {
        emit(s, types, vals);
    }
}

/* [start, stop)是否为该词(不分大小写) */
static int same_word(const char *start, const char *stop, const char *word) {
    return (long) strlen(word) == stop - start && !strncasecmp(start, word, stop - start);
}

static int text_equals(long long type, const unsigned char *p, const char *text) {
    return is_text(type) && same_word((const char *) p, (const char *) p + value_size(type), text);
}

/* sqlite_master的记录: type, name, tbl_name, rootpage, sql */
static void find_schema(const unsigned char *p, const unsigned char *end, Scan *s) {
    long long types[MAX_COLS], len;
    const unsigned char *vals[MAX_COLS];
    int n = parse_record(p, end, types, vals);
    if (s->sql || n < 5 || !text_equals(types[0], vals[0], "table") || !text_equals(types[1], vals[1], s->table)
        || !is_text(types[4])) {
        return;
    }
    len = value_size(types[4]);
    s->sql = malloc(len + 1);
    memcpy(s->sql, vals[4], len);
    s->sql[len] = 0;
}

/* 从CREATE TABLE语句中数出列, 找到各字段的列序号 */
static void find_columns(Scan *s) {
    const char *p = strchr(s->sql, '(');
    int i, depth;
    s->ncols = 0;
    if (!p) {
        return;
    }
    p++;
    while (*p && s->ncols < MAX_COLS) {
        const char *start, *stop;
        int quoted;
        while (isspace((unsigned char) *p)) {
            p++;
        }
        //列名(可带引号)
        if ((quoted = *p == '"' || *p == '`' || *p == '[')) {
            char close = *p == '[' ? ']' : *p;
            start = ++p;
            while (*p && *p != close) {
                p++;
            }
            stop = p;
            if (*p) {
                p++;
            }
        } else {
            start = p;
            while (*p && !isspace((unsigned char) *p) && *p != ',' && *p != '(' && *p != ')') {
                p++;
            }
            stop = p;
        }
        //表约束不是列
        if (quoted || !(same_word(start, stop, "CONSTRAINT") || same_word(start, stop, "PRIMARY")
                        || same_word(start, stop, "UNIQUE") || same_word(start, stop, "CHECK") || same_word(start, stop, "FOREIGN"))) {
            for (i = 0; i < s->count; i++) {
                if (same_word(start, stop, s->fields[i].name)) {
                    s->index[i] = s->ncols;
                }
            }
            s->ncols++;
        }
        //跳到本定义结尾: 顶层的逗号或右括号
        for (depth = 0; *p; p++) {
            if (*p == '\'' || *p == '"') {
                char quote = *p++;
                while (*p && *p != quote) {
                    p++;
                }
                if (!*p) {
                    break;
                }
            } else if (*p == '(') {
                depth++;
            } else if (*p == ')' && depth-- == 0) {
                return;
            } else if (*p == ',' && depth == 0) {
                p++;
                break;
            }
        }
    }
}

/* 读出一个单元的载荷(包括溢出页中的部分), 交给handler */
static void read_cell(Scan *s, const unsigned char *page, long offset, Handler handler) {
    const unsigned char *p = page + offset, *end = page + s->usable;
    long long size, rowid;
    long x = s->usable - 35, m = (s->usable - 12) * 32 / 255 - 23, local, have, next;
    unsigned char *buf;
    int n;
    if (offset >= s->usable || !(n = read_varint(p, end, &size)) || size < 0) {
        return;
    }
    p += n;
    if (!(n = read_varint(p, end, &rowid))) {
        return;
    }
    p += n;
    local = size <= x ? (long) size : (long) (m + (size - m) % (s->usable - 4));
    if (local > x) {
        local = m;
    }
    if (local == size) {
        if (size <= end - p) {
            handler(p, p + size, s);
        }
        return;
    }
    if (local + 4 > end - p || size > s->pages * s->pageSize) {
        return;
    }
    //沿溢出页链读出其余部分
    buf = malloc(size);
    memcpy(buf, p, local);
    have = local;
    next = get4(p + local);
    while (have < size && next >= 1 && next <= s->pages) {
        const unsigned char *overflow = s->data + (next - 1) * s->pageSize;
        long k = size - have < s->usable - 4 ? (long) (size - have) : s->usable - 4;
        memcpy(buf + have, overflow + 4, k);
        have += k;
        next = get4(overflow);
    }
    if (have == size) {
        handler(buf, buf + size, s);
    }
    free(buf);
}

/* 从p起按第一列以后各列的序列类型及紧接着的各值读一条被删除的记录, 返回值的结尾, 不符合返回NULL */
static const unsigned char *read_deleted(const unsigned char *p, const unsigned char *stop, const Scan *s,
                                         long long *types, const unsigned char **vals) {
    int i, n = 1;
    types[0] = 0;//第一列 _id INTEGER PRIMARY KEY 在记录中存为NULL
    for (i = 1; i < s->ncols && n; i++) {
        n = read_varint(p, stop, &types[i]);
        p += n;
    }
    p = n ? locate(types, s->ncols, p, stop, vals) : NULL;
    return p && accept(s, types, s->ncols) ? p : NULL;
}

/* 在空闲区域中逐字节寻找被删除的记录 */
static void scan_free(const unsigned char *p, const unsigned char *stop, Scan *s) {
    long long types[MAX_COLS];
    const unsigned char *vals[MAX_COLS];
    while (p < stop) {
        if (!read_deleted(p, stop, s, types, vals)) {
            p++;
            continue;
        }
        //字节0可能是后面那条记录第一列的NULL, 后一字节起也能读出记录时取后者
        while (*p == 0 && read_deleted(p + 1, stop, s, types, vals)) {
            p++;
        }
        p = read_deleted(p, stop, s, types, vals);
        emit(s, types, vals);
    }
}

/* 遍历所有表叶子页: 活动单元交给handler, deleted为真时再搜索空闲区域 */
static void scan_pages(Scan *s, Handler handler, int deleted) {
    long pg, i;
    for (pg = 1; pg <= s->pages; pg++) {
        const unsigned char *page = s->data + (pg - 1) * s->pageSize;
        const unsigned char *hdr = page + (pg == 1 ? 100 : 0);
        long cells = get2(hdr + 3), content = get2(hdr + 5), gap = hdr + 8 + 2 * cells - page, block = get2(hdr + 1);
        if (hdr[0] != 0x0D || gap > s->usable) {
            continue;
        }
        for (i = 0; i < cells; i++) {
            read_cell(s, page, get2(hdr + 8 + 2 * i), handler);
        }
        if (!deleted) {
            continue;
        }
        if (content == 0) {
            content = 65536;
        }
        //单元指针数组与单元内容区之间的空隙
        if (content > gap && content <= s->usable) {
            scan_free(page + gap, page + content, s);
        }
        //空闲块链: 每块前两字节为下一块偏移, 后两字节为块大小, 第五个字节起是删除的数据
        while (block >= gap && block + 4 <= s->usable) {
            long size = get2(page + block + 2);
            if (block + size <= s->usable) {
                scan_free(page + block + 4, page + block + size, s);
            }
            if (get2(page + block) <= block) {
                break;
            }
            block = get2(page + block);
        }
    }
}

static jstring scan(JNIEnv *env, jstring folder, jobject results, jclass cls, const char *file, const char *table,
                    const Field *fields, int count) {
    char path[4096], message[128];
    const char *dir = (*env)->GetStringUTFChars(env, folder, NULL);
    FILE *fp;
    long size;
    int i;
    Scan s;
    memset(&s, 0, sizeof(s));
    snprintf(path, sizeof(path), "%s/%s", dir, file);
    (*env)->ReleaseStringUTFChars(env, folder, dir);

    fp = fopen(path, "rb");
    if (!fp) {
        return (*env)->NewStringUTF(env, "无法读取数据库文件");
    }
    fseek(fp, 0, SEEK_END);
    size = ftell(fp);
    fseek(fp, 0, SEEK_SET);
    s.data = malloc(size > 0 ? size : 1);
    if (size < 0 || !s.data || fread(s.data, 1, size, fp) != (size_t) size) {
        fclose(fp);
        free(s.data);
        return (*env)->NewStringUTF(env, "无法读取数据库文件");
    }
    fclose(fp);

    //文件头: 页大小(1代表65536)与每页保留字节数
    s.pageSize = size >= 100 ? get2(s.data + 16) : 0;
    if (s.pageSize == 1) {
        s.pageSize = 65536;
    }
    if (size < 100 || memcmp(s.data, "SQLite format 3", 16) || s.pageSize < 512 || (s.pageSize & (s.pageSize - 1))) {
        free(s.data);
        return (*env)->NewStringUTF(env, "不是SQLite数据库");
    }
    s.usable = s.pageSize - s.data[20];
    s.pages = size / s.pageSize;
    s.table = table;
    s.fields = fields;
    s.count = count;
    for (i = 0; i < count; i++) {
        s.index[i] = -1;
    }

    //表结构
    scan_pages(&s, find_schema, 0);
    if (s.sql) {
        find_columns(&s);
    }
    for (i = 0; i < count; i++) {
        if (s.index[i] < 0) {
            snprintf(message, sizeof(message), "数据库中没有%s表", table);
            free(s.sql);
            free(s.data);
            return (*env)->NewStringUTF(env, message);
        }
        if (s.index[i] >= s.need) {
            s.need = s.index[i] + 1;
        }
    }

    s.env = env;
    s.results = results;
    s.cls = cls;
    s.init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    s.add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, results), "add", "(Ljava/lang/Object;)Z");
    for (i = 0; i < count; i++) {
        s.ids[i] = (*env)->GetFieldID(env, cls, fields[i].name, fields[i].string ? "Ljava/lang/String;" : "J");
    }
    scan_pages(&s, take_record, 1);
    free(s.sql);
    free(s.data);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_cn_eltalix_datarecovery_jni_SmsParser_getSms(JNIEnv *env, jobject thiz, jstring folder,
                                                                           jobject results, jclass smsClass) {
    return scan(env, folder, results, smsClass, "mmssms.db", "sms", SMS_FIELDS, 4);
}

JNIEXPORT jstring JNICALL Java_cn_eltalix_datarecovery_jni_SmsParser_getContacts(JNIEnv *env, jobject thiz, jstring folder,
                                                                                jobject results, jclass contactsClass) {
    return scan(env, folder, results, contactsClass, "contacts2.db", "calls", CALL_FIELDS, 5);
}
