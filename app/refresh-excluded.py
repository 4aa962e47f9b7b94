#!/usr/bin/env python3
"""Rewrites app/excluded.txt so that it lists exactly the files that still fail to compile, each with its
first error: kotlinc and javac compile src/main/java (less the lines kept below), and files with errors are
left out until the rest compiles; then the tests, against what compiled (their lines read test/<path>).
Lines that say 'another copy', 'Room generates' or 'STICKY' are kept as they are. kapt/Room does not run here:
`mvn test` afterwards is the full check. Usage, from the project root:  python3 app/refresh-excluded.py"""
import re, subprocess, sys, os, glob
ROOT=os.path.abspath(os.path.join(os.path.dirname(__file__), '..')); EXC=f'{ROOT}/app/excluded.txt'
W=f'{ROOT}/app/target/refresh'; os.makedirs(W,exist_ok=True)
M2=os.path.expanduser('~/.m2/repository'); KV='2.0.21'
def mvn(*args, cwd=ROOT): subprocess.run(['mvn','-q',*args],cwd=cwd,check=True)
mvn('-DskipTests','install','-pl',':ppim-parent,libs,libs-test,stubs')
mvn('generate-sources',cwd=f'{ROOT}/app')
for scope in ('compile','test'):
    mvn('dependency:build-classpath',f'-Dmdep.outputFile={W}/cp-{scope}.txt',f'-DincludeScope={scope}',cwd=f'{ROOT}/app')
for a in ('kotlin-compiler-embeddable','kotlin-compose-compiler-plugin-embeddable'):
    mvn('dependency:get',f'-Dartifact=org.jetbrains.kotlin:{a}:{KV}')
def jar(pattern): return sorted(glob.glob(f'{M2}/{pattern}'))[-1]
KCP=':'.join(jar(p) for p in (f'org/jetbrains/kotlin/kotlin-compiler-embeddable/{KV}/*.jar', f'org/jetbrains/kotlin/kotlin-stdlib/{KV}/kotlin-stdlib-{KV}.jar',
    f'org/jetbrains/kotlin/kotlin-script-runtime/{KV}/*.jar', 'org/jetbrains/kotlin/kotlin-reflect/1.6.10/*.jar', f'org/jetbrains/kotlin/kotlin-daemon-embeddable/{KV}/*.jar',
    'org/jetbrains/intellij/deps/trove4j/*/*.jar', 'org/jetbrains/annotations/13.0/*.jar', 'org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.6.4/*.jar'))
PLUG=jar(f'org/jetbrains/kotlin/kotlin-compose-compiler-plugin-embeddable/{KV}/*.jar')
MCP=open(f'{W}/cp-compile.txt').read().strip(); TCP=open(f'{W}/cp-test.txt').read().strip()
GEN=f'{ROOT}/app/target/generated-sources/android'
lines=open(EXC).read().splitlines()
head=[l for l in lines if l.startswith('#')]
sticky=[l for l in lines if not l.startswith('#') and not l.startswith('test/') and ('another copy' in l or 'Room generates' in l or 'STICKY' in l)]
excl={l.split()[0]:l for l in sticky}
def sources():
    out=[]
    for d,_,fs in os.walk(f'{ROOT}/src/main/java'):
        for f in fs:
            if f.endswith(('.kt','.java')):
                rel=os.path.relpath(os.path.join(d,f),f'{ROOT}/src/main/java')
                if rel not in excl: out.append(os.path.join(d,f))
    for d,_,fs in os.walk(GEN):
        out+= [os.path.join(d,f) for f in fs if f.endswith('.java')]
    return out
def kotlin():
    src=sources(); open(f'{W}/src.txt','w').write('\n'.join(src))
    subprocess.run(f'rm -rf {W}/out && mkdir -p {W}/out',shell=True)
    r=subprocess.run(['java','-Xmx6g','-Xss8m','-cp',KCP,'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler','-no-stdlib','-no-reflect','-jvm-target','17','-cp',MCP,
        f'-Xplugin={PLUG}','-opt-in=androidx.compose.foundation.ExperimentalFoundationApi','-opt-in=androidx.compose.material3.ExperimentalMaterial3Api','-d',f'{W}/out',f'@{W}/src.txt'],capture_output=True,text=True,cwd=ROOT)
    log=r.stdout+r.stderr; open(f'{W}/kotlin.log','w').write(log)
    errs={}
    for m in re.finditer(r'^(?:'+re.escape(ROOT)+r'/)?src/main/java/(\S+?):\d+:\d+: error: (.*)$',log,re.M): errs.setdefault(m.group(1),m.group(2).strip())
    if r.returncode!=0 and not errs: print(log[-3000:]); sys.exit('kotlinc failed without file errors')
    return errs
def java():
    src=[s for s in sources() if s.endswith('.java')]; open(f'{W}/jsrc.txt','w').write('\n'.join(src))
    subprocess.run(f'rm -rf {W}/jout && mkdir -p {W}/jout',shell=True)
    r=subprocess.run(['javac','-nowarn','-proc:none','--release','17','-Xmaxerrs','100000','-encoding','UTF-8','-cp',MCP+':'+W+'/out','-d',W+'/jout','@'+W+'/jsrc.txt'],capture_output=True,text=True)
    L=(r.stdout+r.stderr).splitlines(); open(f'{W}/javac.log','w').write('\n'.join(L)); errs={}
    for i,l in enumerate(L):
        m=re.match(r'^'+re.escape(ROOT)+r'/src/main/java/(\S+\.java):\d+: error: (.*)$',l)
        if m and m.group(1) not in errs:
            msg=m.group(2)
            for k in range(i+1,min(i+5,len(L))):
                s=re.match(r'^\s+symbol:\s+(.*)$',L[k])
                if s: msg+=': '+s.group(1); break
            errs[m.group(1)]=msg.strip()
    if r.returncode!=0 and not errs: print('\n'.join(L[-30:])); sys.exit('javac failed without file errors')
    return errs
while True:
    while True:
        e=kotlin(); print('kotlin: files with errors',len(e),flush=True)
        if not e: break
        for f,m in e.items(): excl[f]=f'{f}  # {m}'
    e=java(); print('java: files with errors',len(e),flush=True)
    if not e: break
    for f,m in e.items(): excl[f]=f'{f}  # {m}'
# tests: those that don't compile against what compiled wait on the list as test/<path>
texcl={}
while True:
    tsrc=[]
    for d,_,fs in os.walk(f'{ROOT}/src/test/kotlin'):
        for f in fs:
            rel='test/'+os.path.relpath(os.path.join(d,f),f'{ROOT}/src/test/kotlin')
            if f.endswith('.kt') and rel not in texcl: tsrc.append(os.path.join(d,f))
    if not tsrc: break
    open(f'{W}/tsrc.txt','w').write('\n'.join(tsrc))
    subprocess.run(f'rm -rf {W}/tout && mkdir -p {W}/tout',shell=True)
    r=subprocess.run(['java','-Xmx6g','-Xss8m','-cp',KCP,'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler','-no-stdlib','-no-reflect','-jvm-target','17','-cp',MCP+':'+TCP+':'+W+'/out:'+W+'/jout',
        f'-Xplugin={PLUG}',f'-Xfriend-paths={W}/out','-d',f'{W}/tout',f'@{W}/tsrc.txt'],capture_output=True,text=True,cwd=ROOT)
    log=r.stdout+r.stderr; open(f'{W}/test.log','w').write(log); errs={}
    for m in re.finditer(r'^(?:'+re.escape(ROOT)+r'/)?src/test/kotlin/(\S+?):\d+:\d+: error: (.*)$',log,re.M): errs.setdefault('test/'+m.group(1),m.group(2).strip())
    print('tests: files with errors',len(errs),flush=True)
    if r.returncode!=0 and not errs: print(log[-3000:]); sys.exit('test kotlinc failed without file errors')
    if not errs: break
    texcl.update(errs)
for f,m in texcl.items(): excl[f]=f'{f}  # {m}'
open(EXC,'w').write('\n'.join(head+sorted(excl.values()))+'\n')
total=sum(1 for _ in sources()) - sum(1 for _ in os.walk(GEN) for f in _[2] if f.endswith('.java'))
print('excluded',len(excl),'compiled now',total)
