/*
 * layout_core: the native layout engine behind LayoutNative.layout (JNI).
 * In: the tree as defaultJson encodes it (snake_case; unknown keys ignored) plus "mode".
 * Out: {"positions":{"<id>":{"x","y"}},"bands":[{"y0","y1","from","to"}]} (top-left corners of
 * 252 x 115 cards) or {"error":"..."} for unreadable input or an ancestry loop.
 * classic: a row per generation, partners side by side, children under their parents; a band
 * per row, from..to = generations (1 = oldest) of its persons. radial: the root at the centre,
 * ancestors on upper and descendants on lower half rings, the root's generation at the sides.
 * Unconnected families go side by side. Deterministic: ties follow input order.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CW 252.0      /* card size (TreeStyle) */
#define CH 115.0
#define PGAP 72.0     /* between partners: room for the union circle */
#define UGAP 48.0     /* between families in a row */
#define ROWH 240.0    /* classic row pitch */
#define COMPGAP 240.0 /* between unconnected families */
#define RSEP 290.0    /* radial: centres this far apart never overlap (card diagonal 277) */
#define PI 3.14159265358979323846

/* ---- arena and failure (thread-local: the app may lay out on several threads at once) ---- */
typedef struct Blk { struct Blk *next; double align; } Blk;
static _Thread_local Blk *arena;
static _Thread_local jmp_buf *failjb;
static _Thread_local const char *failmsg;
static _Thread_local char failbuf[200];

static void fail(const char *m) { failmsg = m; longjmp(*failjb, 1); }

static void *A(size_t n) { /* zeroed; all freed at the end of the request */
    Blk *b = calloc(1, sizeof(Blk) + n);
    if (!b) fail("out of memory");
    b->next = arena; arena = b;
    return b + 1;
}
#define NEW(T, n) ((T *)A((size_t)(n) * sizeof(T)))

/* ---- JSON reader ---- */
typedef struct J { char t; int n; char *k, *s; struct J *kid, *next; } J; /* t: o a s n t f z */
static _Thread_local const char *jp;

static void ws(void) { jp += strspn(jp, " \t\n\r"); }

static int hex4(const char *p) {
    static const char hex[] = "0123456789abcdef";
    int v = 0;
    for (const char *d, *e = p + 4; p < e; p++)
        v = (d = *p ? strchr(hex, *p | 32) : NULL) ? v * 16 + (int)(d - hex) : (fail("bad \\u escape"), 0);
    return v;
}

/* \uXXXX becomes (modified) UTF-8 as the JVM hands strings over: U+0000 as C0 80, each
 * surrogate on its own, so escaped and literal forms of an id compare equal. */
static char *jstr(void) {
    const char *q = ++jp;
    while (*q != '"') { if (!*q || (*q == '\\' && !*++q)) fail("unterminated string"); q++; }
    char *o = NEW(char, q - jp + 1), *w = o;
    while (jp < q) {
        char c = *jp++;
        if (c != '\\') { *w++ = c; continue; }
        static const char esc[] = "bfnrt";
        const char *e = strchr(esc, c = *jp++);
        if (c != 'u') { *w++ = e ? "\b\f\n\r\t"[e - esc] : c; continue; } /* or \" \\ \/ */
        int v = hex4(jp); jp += 4;
        if (v >= 1 && v < 0x80) *w++ = (char)v;
        else if (v < 0x800) { *w++ = (char)(0xC0 | v >> 6); *w++ = (char)(0x80 | (v & 63)); }
        else { *w++ = (char)(0xE0 | v >> 12); *w++ = (char)(0x80 | (v >> 6 & 63)); *w++ = (char)(0x80 | (v & 63)); }
    }
    jp++;
    return o;
}

static J *jval(int depth) {
    if (depth > 64) fail("input nested too deeply");
    ws();
    J *j = NEW(J, 1);
    char c = *jp;
    if (c == '{' || c == '[') {
        J **tail = &j->kid;
        j->t = c == '{' ? 'o' : 'a'; jp++; ws();
        if (*jp == (c == '{' ? '}' : ']')) { jp++; return j; }
        for (;;) {
            char *key = NULL;
            if (c == '{') {
                ws();
                if (*jp != '"') fail("expected a key");
                key = jstr(); ws();
                if (*jp++ != ':') fail("expected ':'");
            }
            *tail = jval(depth + 1); (*tail)->k = key; tail = &(*tail)->next; j->n++; ws();
            if (*jp == ',') { jp++; continue; }
            if (*jp++ != (c == '{' ? '}' : ']')) fail("expected ',' or a closing bracket");
            return j;
        }
    }
    if (c == '"') { j->t = 's'; j->s = jstr(); return j; }
    if (!strncmp(jp, "true", 4)) { j->t = 't'; jp += 4; return j; }
    if (!strncmp(jp, "false", 5)) { j->t = 'f'; jp += 5; return j; }
    if (!strncmp(jp, "null", 4)) { j->t = 'z'; jp += 4; return j; }
    size_t len = strspn(jp, "+-.0123456789eE"); /* a number: its value is never needed */
    if (!len) fail("unreadable value");
    jp += len; j->t = 'n';
    return j;
}

static J *get(J *o, const char *key) {
    for (J *v = o && o->t == 'o' ? o->kid : NULL; v; v = v->next) if (!strcmp(v->k, key)) return v;
    return NULL;
}
static const char *sget(J *o, const char *key) { J *v = get(o, key); return v && v->t == 's' ? v->s : NULL; }
static J *arr(J *o, const char *key) { /* absent or null: none */
    J *v = get(o, key);
    if (v && v->t != 'a' && v->t != 'z') fail("expected an array");
    return v && v->t == 'a' ? v : NULL;
}

/* ---- output (plain malloc: it outlives the arena) ---- */
static _Thread_local char *ob; static _Thread_local size_t on, ocap;

static void put(const char *s, size_t n) {
    if (on + n + 1 > ocap) {
        char *b = realloc(ob, ocap = (on + n + 1) * 2);
        if (!b) fail("out of memory");
        ob = b;
    }
    memcpy(ob + on, s, n); on += n; ob[on] = 0;
}
static void puts_(const char *s) { put(s, strlen(s)); }
static void putq(const char *s) { /* bytes >= 0x80 pass through: (modified) UTF-8 as the JVM gave it */
    put("\"", 1);
    for (; *s; s++) {
        char b[8] = { '\\', *s };
        if (*s == '"' || *s == '\\') put(b, 2);
        else if ((unsigned char)*s < 0x20) snprintf(b, sizeof b, "\\u%04x", *s), put(b, 6);
        else put(s, 1);
    }
    put("\"", 1);
}
static void putd(double v) { /* two decimals, locale-free */
    char b[40]; long long q = llround(v * 100);
    snprintf(b, sizeof b, "%s%lld.%02lld", q < 0 ? "-" : "", llabs(q) / 100, llabs(q) % 100);
    puts_(b);
}

/* ---- model ---- */
typedef struct { char **k; int *t; unsigned m; } H;

static unsigned hs(const char *s) { unsigned h = 2166136261u; while (*s) h = (h ^ (unsigned char)*s++) * 16777619u; return h; }
static int hfind(H *h, const char *s) {
    if (!s) return -1;
    for (unsigned i = hs(s) & h->m;; i = (i + 1) & h->m)
        if (h->t[i] < 0 || !strcmp(h->k[h->t[i]], s)) return h->t[i];
}
static void hinit(H *h, char **k, int n) { /* the first of equal keys wins */
    h->k = k; h->m = 1;
    while (h->m < 2u * n + 2) h->m <<= 1;
    h->t = NEW(int, h->m--);
    memset(h->t, -1, (h->m + 1) * sizeof(int));
    for (int i = 0; i < n; i++) {
        unsigned j = hs(k[i]) & h->m;
        while (h->t[j] >= 0 && strcmp(k[h->t[j]], k[i])) j = (j + 1) & h->m;
        if (h->t[j] < 0) h->t[j] = i;
    }
}

typedef struct {
    int n, nu, root;
    char **id;
    int *ua, *ub; /* union partners, -1 when absent */
    int *po, *pa, *co, *ca, *so, *sa; /* person -> parents, children, partners */
    int *topo; /* parents before children */
    int nc, *cs, *ord, *cof, *gen, *anc, *gmin; /* components: BFS order from each root */
    double *x, *y; /* results */
    int nb, *bf, *bt; /* bands: rows, generation ranges */
} T;

/* Adjacency lists from an edge list, edges kept in input order: off[v]..off[v+1]. */
static void csr(int n, int m, const int *from, const int *to, int **off, int **adj) {
    int *o = NEW(int, n + 2), *a = NEW(int, m + 1);
    for (int i = 0; i < m; i++) o[from[i] + 2]++;
    for (int i = 1; i < n + 2; i++) o[i] += o[i - 1];
    for (int i = 0; i < m; i++) a[o[from[i] + 1]++] = to[i];
    *off = o; *adj = a;
}

static int ufind(int *p, int a) { while (p[a] != a) a = p[a] = p[p[a]]; return a; }
static void ujoin(int *p, int a, int b) { a = ufind(p, a); b = ufind(p, b); if (a < b) p[b] = a; else p[a] = b; }

static void build(T *t, J *root) {
    J *ps = arr(root, "persons"), *us = arr(root, "unions"), *fs = arr(root, "filiations");
    int np = ps ? ps->n : 0, nu = us ? us->n : 0, nf = fs ? fs->n : 0, i, m;
    char **pid = NEW(char *, np + 1), **uid = NEW(char *, nu + 1);
    H ph, uh;
    t->root = -1;
    J *p = ps ? ps->kid : NULL;
    for (i = 0; i < np; i++, p = p->next) {
        if (!(pid[i] = (char *)sget(p, "id"))) fail("a person without an id");
        J *r = get(p, "is_root");
        if (r && r->t == 't' && t->root < 0) t->root = i;
    }
    hinit(&ph, pid, np);
    t->id = NEW(char *, np + 1); /* of duplicate ids only the first is laid out */
    for (i = 0; i < np; i++) if (hfind(&ph, pid[i]) == i) t->id[t->n++] = pid[i];
    hinit(&ph, t->id, t->n);
    t->root = t->root >= 0 ? hfind(&ph, pid[t->root]) : t->n ? 0 : -1;
    t->ua = NEW(int, nu + 1); t->ub = NEW(int, nu + 1);
    p = us ? us->kid : NULL;
    for (i = 0; i < nu; i++, p = p->next) {
        if (!(uid[i] = (char *)sget(p, "id"))) fail("a union without an id");
        t->ua[i] = hfind(&ph, sget(p, "partner_a_id"));
        t->ub[i] = hfind(&ph, sget(p, "partner_b_id"));
        if (t->ub[i] == t->ua[i]) t->ub[i] = -1;
    }
    t->nu = nu;
    hinit(&uh, uid, nu);
    int n = t->n, e = 2 * nu + 2 * nf + 1;
    int *a1 = NEW(int, e), *b1 = NEW(int, e);
    /* partners */
    for (i = m = 0; i < nu; i++) {
        int a = t->ua[i], b = t->ub[i];
        if (a >= 0 && b >= 0) { a1[m] = a; b1[m++] = b; a1[m] = b; b1[m++] = a; }
    }
    csr(n, m, a1, b1, &t->so, &t->sa);
    /* filiations: the union's partners are the child's parents */
    p = fs ? fs->kid : NULL;
    for (i = m = 0; i < nf; i++, p = p->next) {
        int c = hfind(&ph, sget(p, "child_id")), u = hfind(&uh, sget(p, "union_id"));
        if (c < 0 || u < 0) continue;
        if (t->ua[u] >= 0) a1[m] = t->ua[u], b1[m++] = c;
        if (t->ub[u] >= 0) a1[m] = t->ub[u], b1[m++] = c;
    }
    csr(n, m, a1, b1, &t->co, &t->ca);
    csr(n, m, b1, a1, &t->po, &t->pa);

    /* parents before children (Kahn); what is left over sits on or under an ancestry loop */
    int *deg = NEW(int, n + 1), h = 0, k = 0;
    t->topo = NEW(int, n + 1);
    for (i = 0; i < n; i++) deg[i] = t->po[i + 1] - t->po[i];
    for (i = 0; i < n; i++) if (!deg[i]) t->topo[k++] = i;
    while (h < k) {
        int v = t->topo[h++];
        for (i = t->co[v]; i < t->co[v + 1]; i++) if (!--deg[t->ca[i]]) t->topo[k++] = t->ca[i];
    }
    if (k < n) {
        int v = 0;
        while (!deg[v]) v++;
        for (i = 0; i < n; i++) { /* walk up the unplaced parents: ends on the loop */
            int j = t->po[v];
            while (!deg[t->pa[j]]) j++;
            v = t->pa[j];
        }
        snprintf(failbuf, sizeof failbuf, "ancestry loop: %.150s is their own ancestor", t->id[v]);
        fail(failbuf);
    }

    /* components, the root's first: BFS from each one's root gives signed generations */
    int *seen = NEW(int, n + 1);
    t->cs = NEW(int, n + 1); t->ord = NEW(int, n + 1); t->cof = NEW(int, n + 1);
    t->gen = NEW(int, n + 1); t->anc = NEW(int, n + 1); t->gmin = NEW(int, n + 1);
    for (int c = k = i = 0; k < n; c++, t->nc++) {
        int r = t->root;
        if (c) { while (seen[i]) i++; r = i; }
        t->cs[c] = h = k;
        t->ord[k++] = r; seen[r] = 1; t->anc[r] = -1;
        while (h < k) {
            int v = t->ord[h++];
            t->cof[v] = c;
            if (t->gen[v] < t->gmin[c]) t->gmin[c] = t->gen[v];
            for (int s = 0; s < 3; s++) {
                int *o = s == 0 ? t->so : s == 1 ? t->po : t->co, *ad = s == 0 ? t->sa : s == 1 ? t->pa : t->ca;
                for (int j = o[v]; j < o[v + 1]; j++) {
                    int w = ad[j];
                    if (seen[w]) continue;
                    seen[w] = 1; t->ord[k++] = w; t->anc[w] = v; t->gen[w] = t->gen[v] + (s == 2) - (s == 1);
                }
            }
        }
    }
    t->cs[t->nc] = n;
    t->x = NEW(double, n + 1); t->y = NEW(double, n + 1);
}

/* Moves targets x least-squares so that x[i+1] >= x[i] + gap[i], lo <= x[0], x[n-1] <= hi
 * (pool adjacent violators). */
static void pava(int n, double *x, const double *gap, double lo, double hi) {
    double *off = NEW(double, n + 1), *s = NEW(double, n + 1);
    int *c = NEW(int, n + 1), nb = 0, i, j, b;
    for (i = 0; i < n; i++) {
        off[i] = i ? off[i - 1] + gap[i - 1] : 0;
        s[nb] = x[i] - off[i]; c[nb++] = 1;
        while (nb > 1 && s[nb - 2] * c[nb - 1] > s[nb - 1] * c[nb - 2]) { s[nb - 2] += s[nb - 1]; c[nb - 2] += c[nb - 1]; nb--; }
    }
    for (i = b = 0; b < nb; b++)
        for (j = 0; j < c[b]; j++, i++) {
            double y = s[b] / c[b];
            if (y > hi - off[n - 1]) y = hi - off[n - 1];
            if (y < lo) y = lo;
            x[i] = y + off[i];
        }
}

typedef struct { double k, x; int i; } Key;
static int keycmp(const void *a, const void *b) {
    const Key *p = a, *q = b;
    return p->k != q->k ? (p->k < q->k ? -1 : 1) : p->x != q->x ? (p->x < q->x ? -1 : 1) : p->i - q->i;
}
static int intcmp(const void *a, const void *b) { return *(const int *)a - *(const int *)b; }

/* ---- classic ---- */
typedef struct { T *t; int *pu, *mem, *ust, *ucnt; double *off, *ux, *uw; } L;

static double X(L *l, int p) { return l->ux[l->pu[p]] + l->off[p] + CW / 2; }
static void offsets(L *l, int U) {
    for (int j = 0; j < l->ucnt[U]; j++) l->off[l->mem[l->ust[U] + j]] = j * (CW + PGAP);
}

static void flip(int *m, int c) { for (int j = 0, w; j < --c; j++) w = m[j], m[j] = m[c], m[c] = w; }

/* Re-orders and places the families of one row towards their parents (down) or children (up). */
static void sweep(L *l, int *ru, int cnt, int down) {
    T *t = l->t;
    Key *k = NEW(Key, cnt);
    double *d = NEW(double, cnt), *gap = NEW(double, cnt);
    for (int i = 0; i < cnt; i++) {
        int U = ru[i], *m = l->mem + l->ust[U], c = l->ucnt[U], f = m[0], e = m[c - 1], n = 0;
        double s = 0;
        if (down && c > 1 && t->po[f] < t->po[f + 1] && t->po[e] < t->po[e + 1]
            && X(l, t->pa[t->po[f]]) > X(l, t->pa[t->po[e]]) + 1e-9) { /* each end towards own parents */
            flip(m, c);
            offsets(l, U);
        }
        for (int j = 0, *o = down ? t->po : t->co, *ad = down ? t->pa : t->ca; j < c; j++)
            for (int q = o[m[j]]; q < o[m[j] + 1]; q++) s += X(l, ad[q]) - X(l, m[j]), n++;
        k[i].k = l->ux[U] + (n ? s / n : 0) + l->uw[U] / 2; k[i].x = l->ux[U]; k[i].i = U;
    }
    qsort(k, cnt, sizeof *k, keycmp);
    for (int i = 0; i < cnt; i++) ru[i] = k[i].i, d[i] = k[i].k - l->uw[ru[i]] / 2, gap[i] = l->uw[ru[i]] + UGAP;
    pava(cnt, d, gap, -HUGE_VAL, HUGE_VAL);
    for (int i = 0; i < cnt; i++) l->ux[ru[i]] = d[i];
}

/* Partners of one family, depth first from s. */
static int chain(T *t, int *uf, int s, int *seen, int *st, int *out) {
    int sp = 0, c = 0, r = ufind(uf, s);
    st[sp++] = s; seen[s] = 1;
    while (sp) {
        int w = st[--sp];
        out[c++] = w;
        for (int q = t->so[w + 1] - 1; q >= t->so[w]; q--) {
            int z = t->sa[q];
            if (!seen[z] && ufind(uf, z) == r) seen[z] = 1, st[sp++] = z;
        }
    }
    return c;
}

/* Children at least one generation below their parents; tells whether anything moved. */
static int below(T *t, int *g) {
    int changed = 0;
    for (int i = 0; i < t->n; i++) {
        int v = t->topo[i];
        for (int j = t->po[v]; j < t->po[v + 1]; j++) if (g[v] <= g[t->pa[j]]) g[v] = g[t->pa[j]] + 1, changed = 1;
    }
    return changed;
}

static void classic(T *t) {
    int n = t->n, i, j, changed = 1, pass;
    int *g = NEW(int, n + 1), *row = NEW(int, n + 1);
    /* generations: children below parents, partners level, parents just above their children */
    for (pass = 0; changed && pass < 2 * n + 8; pass++) {
        changed = below(t, g);
        for (i = 0; i < t->nu; i++) {
            int a = t->ua[i], b = t->ub[i];
            if (a >= 0 && b >= 0 && g[a] != g[b]) g[a] = g[b] = g[a] > g[b] ? g[a] : g[b], changed = 1;
        }
        for (i = n - 1; i >= 0; i--) {
            int v = t->topo[i], m = INT_MAX;
            for (j = t->co[v]; j < t->co[v + 1]; j++) if (g[t->ca[j]] - 1 < m) m = g[t->ca[j]] - 1;
            if (m != INT_MAX && m > g[v]) g[v] = m, changed = 1;
        }
    }
    below(t, g); /* if that did not settle (partners across generations) */
    /* rows: each component's distinct generations, from 0 */
    int *vals = NEW(int, n + 1), rows = 0;
    for (int c = 0; c < t->nc; c++) {
        int a = t->cs[c], cnt = t->cs[c + 1] - a, u = 0;
        for (i = 0; i < cnt; i++) vals[i] = g[t->ord[a + i]];
        qsort(vals, cnt, sizeof(int), intcmp);
        for (i = 0; i < cnt; i++) if (!u || vals[i] != vals[u - 1]) vals[u++] = vals[i];
        for (i = 0; i < cnt; i++) {
            int v = t->ord[a + i], *r = bsearch(&g[v], vals, u, sizeof(int), intcmp);
            row[v] = (int)(r - vals);
        }
        if (u > rows) rows = u;
    }
    /* families: partners in one row, as a chain from one end */
    L l = { t, NEW(int, n + 1), NEW(int, n + 1), NEW(int, n + 1), NEW(int, n + 1),
            NEW(double, n + 1), NEW(double, n + 1), NEW(double, n + 1) };
    int *uf = NEW(int, n + 1), *uid = NEW(int, n + 1), *st = NEW(int, n + 1), *seen = NEW(int, n + 1), nun = 0, k = 0;
    for (i = 0; i < n; i++) uf[i] = i, uid[i] = -1;
    for (i = 0; i < t->nu; i++) if (t->ua[i] >= 0 && t->ub[i] >= 0 && row[t->ua[i]] == row[t->ub[i]]) ujoin(uf, t->ua[i], t->ub[i]);
    for (i = 0; i < n; i++) {
        int v = t->ord[i], r = ufind(uf, v), U, c;
        if (uid[r] >= 0) continue;
        U = uid[r] = nun++;
        c = chain(t, uf, v, seen, st, l.mem + k);
        for (j = 0; j < c; j++) seen[l.mem[k + j]] = 0;
        chain(t, uf, l.mem[k + c - 1], seen, st, l.mem + k); /* again from the end reached last */
        if (l.mem[k] > l.mem[k + c - 1]) flip(l.mem + k, c); /* the one listed first on the left */
        l.ust[U] = k; l.ucnt[U] = c; k += c;
    }
    for (i = 0; i < n; i++) l.pu[i] = uid[ufind(uf, i)];
    for (int U = 0; U < nun; U++) offsets(&l, U), l.uw[U] = l.ucnt[U] * (CW + PGAP) - PGAP;
    /* per component: rows of families (in BFS order), sweeps down and up, then side by side */
    int *ru = NEW(int, nun + 1), *rs = NEW(int, rows + 2), *urow = NEW(int, nun + 1);
    for (int U = 0; U < nun; U++) urow[U] = row[l.mem[l.ust[U]]];
    for (int c = 0, U0 = 0; c < t->nc; c++) {
        int U1 = U0, nr = 0;
        while (U1 < nun && t->cof[l.mem[l.ust[U1]]] == c) U1++;
        memset(rs, 0, (rows + 2) * sizeof(int));
        for (int U = U0; U < U1; U++) rs[urow[U] + 2]++, nr = urow[U] + 1 > nr ? urow[U] + 1 : nr;
        for (i = 1; i < rows + 2; i++) rs[i] += rs[i - 1];
        for (int U = U0; U < U1; U++) ru[rs[urow[U] + 1]++] = U;
        for (int r = 0; r < nr; r++) {
            double x = 0;
            for (i = rs[r]; i < rs[r + 1]; i++) l.ux[ru[i]] = x, x += l.uw[ru[i]] + UGAP;
        }
        for (int it = 0; it < 9; it++)
            for (int r0 = 1; r0 < nr; r0++) {
                int r = it % 2 ? nr - 1 - r0 : r0;
                sweep(&l, ru + rs[r], rs[r + 1] - rs[r], !(it % 2));
            }
        U0 = U1;
    }
    for (i = 0; i < n; i++) t->x[i] = X(&l, i) - CW / 2, t->y[i] = row[i] * ROWH;
    /* bands: each row with the generation range of its persons */
    t->nb = rows; t->bf = NEW(int, rows + 1); t->bt = NEW(int, rows + 1);
    for (int r = 0; r < rows; r++) t->bf[r] = INT_MAX, t->bt[r] = INT_MIN;
    for (i = 0; i < n; i++) {
        int r = row[i], gl = t->gen[i] - t->gmin[t->cof[i]] + 1;
        if (gl < t->bf[r]) t->bf[r] = gl;
        if (gl > t->bt[r]) t->bt[r] = gl;
    }
}

/* ---- radial ---- */
static void radial(T *t) {
    int n = t->n;
    double *ang = NEW(double, n + 1);
    char *placed = NEW(char, n + 1), *side = NEW(char, n + 1);
    Key *k = NEW(Key, n + 1);
    double *x = NEW(double, n + 1), *gap = NEW(double, n + 1);
    for (int c = 0; c < t->nc; c++) {
        int a = t->cs[c], b = t->cs[c + 1], root = t->ord[a], alt = 0;
        double R = 0;
        for (int ring = 1;; ring++) {
            int cnt[3] = { 0, 0, 0 };
            for (int i = a; i < b; i++) {
                int v = t->ord[i], gv = t->gen[v];
                if (abs(gv) == ring) cnt[gv < 0]++;
                else if (ring == 1 && !gv && v != root) cnt[2]++;
            }
            if (!cnt[0] && !cnt[1] && !cnt[2]) break;
            /* arcs: 0 descendants (lower half), 1 ancestors (upper), 2/3 own generation right/left */
            double m = cnt[2] ? PI / 4 : 0.12, lo[4] = { m, PI + m, -m, PI - m };
            double len[4] = { PI - 2 * m, PI - 2 * m, 2 * m, 2 * m };
            R = R + RSEP;
            for (int s = 0; s < 3; s++)
                if (cnt[s]) {
                    double need = RSEP / (2 * sin(len[s] / (2 * cnt[s]))) * 1.0001 + 1;
                    if (need > R) R = need;
                }
            double del = 2 * asin(RSEP / (2 * R));
            for (int si = 0; si < 4; si++) {
                static const int arcs[4] = { 1, 0, 2, 3 }; /* ancestors first: relatives follow them */
                int s = arcs[si], nl = 0;
                for (int i = a; i < b; i++) {
                    int v = t->ord[i], gv = t->gen[v], w = v;
                    if (s < 2 ? abs(gv) != ring || (gv < 0) != s : ring != 1 || gv || v == root) continue;
                    while (w != root && !placed[w]) w = t->anc[w];
                    double mid = lo[s] + len[s] / 2, tg = w == root ? mid : ang[w];
                    if (s == 2) /* own generation: the side of the relative it was reached from */
                        side[v] = w == root || fabs(cos(tg)) < 1e-9 ? 2 + alt++ % 2 : cos(tg) > 0 ? 2 : 3;
                    if (s >= 2 && side[v] != s) continue;
                    tg = mid + remainder(tg - mid, 2 * PI);
                    k[nl].k = tg; k[nl].x = i; k[nl].i = v; nl++;
                }
                if (!nl) continue;
                qsort(k, nl, sizeof *k, keycmp);
                for (int i = 0; i < nl; i++) x[i] = k[i].k, gap[i] = del;
                pava(nl, x, gap, lo[s] + del / 2, lo[s] + len[s] - del / 2);
                for (int i = 0; i < nl; i++) {
                    int v = k[i].i;
                    ang[v] = x[i]; placed[v] = 1;
                    t->x[v] = R * cos(x[i]) - CW / 2; t->y[v] = R * sin(x[i]) - CH / 2;
                }
            }
        }
        t->x[root] = -CW / 2; t->y[root] = -CH / 2;
    }
}

/* Each unconnected family to the right of the one before. */
static void pack(T *t) {
    double cur = 0;
    for (int c = 0; c < t->nc; c++) {
        double lo = HUGE_VAL, hi = -HUGE_VAL, sh;
        for (int i = t->cs[c]; i < t->cs[c + 1]; i++) {
            double x = t->x[t->ord[i]];
            lo = x < lo ? x : lo; hi = x + CW > hi ? x + CW : hi;
        }
        sh = c ? cur - lo : 0;
        for (int i = t->cs[c]; i < t->cs[c + 1]; i++) t->x[t->ord[i]] += sh;
        cur = hi + sh + COMPGAP;
    }
}

/* Lays out one request; returns malloc'd JSON (never NULL unless out of memory). */
static char *layout_json(const char *in) {
    jmp_buf jb;
    ob = NULL; on = ocap = 0; arena = NULL; failjb = &jb;
    if (!setjmp(jb)) {
        T t = { 0 };
        jp = in ? in : "";
        J *root = jval(0);
        ws();
        if (root->t != 'o' || *jp) fail("unreadable input");
        const char *mode = sget(root, "mode");
        if (!mode || (strcmp(mode, "classic") && strcmp(mode, "radial"))) fail("mode is not radial or classic");
        build(&t, root);
        if (!strcmp(mode, "classic")) classic(&t); else radial(&t);
        pack(&t);
        puts_("{\"positions\":{");
        for (int i = 0; i < t.n; i++) {
            puts_(i ? ",\n" : ""); putq(t.id[i]);
            puts_(":{\"x\":"); putd(t.x[i]); puts_(",\"y\":"); putd(t.y[i]); puts_("}");
        }
        puts_("},\"bands\":[");
        for (int r = 0; r < t.nb; r++) {
            char b[48];
            puts_(r ? ",\n{\"y0\":" : "{\"y0\":"); putd(r * ROWH - (ROWH - CH) / 2);
            puts_(",\"y1\":"); putd(r * ROWH + (ROWH + CH) / 2);
            snprintf(b, sizeof b, ",\"from\":%d,\"to\":%d}", t.bf[r], t.bt[r]); puts_(b);
        }
        puts_("]}");
    } else {
        on = 0;
        puts_("{\"error\":"); putq(failmsg); puts_("}");
    }
    while (arena) { Blk *b = arena->next; free(arena); arena = b; }
    return ob;
}

JNIEXPORT jstring JNICALL
Java_app_rentevia_android_whiteboard_LayoutNative_layout(JNIEnv *env, jobject self, jstring tree) {
    const char *in = tree ? (*env)->GetStringUTFChars(env, tree, NULL) : NULL;
    if (tree && !in) return NULL; /* OutOfMemoryError pending */
    char *out = layout_json(in);
    if (in) (*env)->ReleaseStringUTFChars(env, tree, in);
    jstring r = out ? (*env)->NewStringUTF(env, out) : NULL;
    free(out);
    return r;
}
